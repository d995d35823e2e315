/*
 * Finds usable ssh clients once, at construction, and offers a preferred default. On Linux and Mac
 * the only candidate is the bare executable name. On Windows, fixed Git and OpenSSH install paths
 * are checked after it. Each candidate goes through the validator, and only successful results
 * become SshExecutable entries. Both the list and the default are reused by every call.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.SshExecutable
import com.jetbrains.app.daemon.openssh.SshExecutableType
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.os.Os
import com.sun.jna.platform.win32.KnownFolders
import java.nio.file.Path

internal class CommonOpenSshPathsProviderImpl(private val validator: SshExecutableValidator) : CommonOpenSshPathsProvider {
    private val commonLocations: List<Path> = when (Os.current) {
        Os.Linux, Os.Mac -> emptyList()
        Os.Windows -> windowsPaths()
    }

    private val sshOnPath: String = when (Os.current) {
        Os.Linux, Os.Mac -> "ssh"
        Os.Windows -> "ssh.exe"
    }

    /**
     * This is declared after commonLocations and sshOnPath because property initializers run top
     * to bottom, and calculate() reads both of them.
     */
    private val availablePaths: List<SshExecutable> = calculate()

    /**
     * The preference order is the PATH entry, then the first OPENSSH_WINDOWS result, then whatever
     * came first. The result is null when nothing validated.
     */
    private val defaultRecommendedExecutable: SshExecutable? =
        availablePaths.firstOrNull { it.location == sshOnPath }
            ?: availablePaths.firstOrNull { it.type == SshExecutableType.OPENSSH_WINDOWS }
            ?: availablePaths.firstOrNull()

    override fun getDefaultRecommendedExecutable(): SshExecutable? = defaultRecommendedExecutable

    override fun getPaths(): List<SshExecutable> = availablePaths

    private fun calculate(): List<SshExecutable> {
        // The key carries a " (PATH)" suffix, but the location stays the bare name, so the default
        // lookup can match it by location.
        val path = Pair(sshOnPath + " (PATH)", sshOnPath)
        return when (Os.current) {
            Os.Linux, Os.Mac -> listOfNotNull(validate(path.first, path.second))
            Os.Windows -> {
                // The PATH candidate is listed first, so it leads the result. Install paths use
                // the same string as both key and location.
                val locationsToCheck = listOf(path) + commonLocations.map { Pair(it.toString(), it.toString()) }
                locationsToCheck.mapNotNull { validate(it.first, it.second) }
            }
        }
    }

    private fun validate(key: String, location: String): SshExecutable? {
        val res = validator.validate(
            location
        )
        return when (res) {
            is SshExecutableValidator.Result.Failure -> null
            is SshExecutableValidator.Result.Success -> SshExecutable(res.clientType, res.version, location, key)
        }
    }

    private fun windowsPaths() = listOfNotNull(
        tryGetKnownFolderPath(KnownFolders.FOLDERID_ProgramFiles, "PROGRAMFILES")?.let {
            Path.of(it).resolve("Git").resolve("usr").resolve("bin").resolve("ssh.exe")
        },
        tryGetKnownFolderPath(KnownFolders.FOLDERID_ProgramFilesX86, "PROGRAMFILES(X86)")?.let {
            Path.of(it).resolve("Git").resolve("usr").resolve("bin").resolve("ssh.exe")
        },
        tryGetKnownFolderPath(KnownFolders.FOLDERID_LocalAppData, "LOCALAPPDATA")?.let {
            Path.of(it).resolve("Programs").resolve("Git").resolve("usr").resolve("bin").resolve("ssh.exe")
        },
        tryGetKnownFolderPath(KnownFolders.FOLDERID_Windows, "WINDIR")?.let {
            Path.of(it).resolve("System32").resolve("OpenSSH").resolve("ssh.exe")
        },
        tryGetKnownFolderPath(KnownFolders.FOLDERID_Windows, "WINDIR")?.let {
            Path.of(it).resolve("Sysnative").resolve("OpenSSH").resolve("ssh.exe")
        }
    )
}
