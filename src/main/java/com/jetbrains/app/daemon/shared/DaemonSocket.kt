package com.jetbrains.app.daemon.shared

import com.jetbrains.app.network.UnixDomainSocketsUtil
import com.jetbrains.app.os.Os
import io.ktor.utils.io.core.toByteArray
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest

object DaemonSocket {

    /**
     * Unique string per user, persistent between reboots.
     */
    private val userNameHash by lazy {
        System.getProperty("user.name").stableHash()
    }

    /**
     * The path to the socket
     */
    val socketPath: String by lazy {
        // Typically, the directory is either XDG_RUNTIME_DIR on Linux or java.io.tmpdir on MacOS.
        // Those directories tend to have longer names, and UDS socket paths are limited in length,
        // so we provide an env-var hook to allow changing the directory base name if needed
        System.getenv("JETBRAINS_DAEMON_SOCKET_DIRECTORY")?.let { dir ->
            val socketPath = Paths.get(dir, "jbds")
            check(UnixDomainSocketsUtil.isValidUdsPath(socketPath)) {
                "Socket path is longer than ${UnixDomainSocketsUtil.maxUdsPathLength} limit: $socketPath"
            }
            return@lazy socketPath.toString()
        }

        getSuitableSocketPath(socketBaseName = "jetbrainsd").toString()
    }

    fun getSuitableSocketPath(socketBaseName: String): Path {
        val processDataDirectoryHash = DaemonPaths.dataDirectory.toString().stableHash()

        // Try the $runtime_dir location first - UDS sockets tend to have a small maximum path length,
        // so the resulting path is checked before it is used
        val runtimeDir = socketBaseDirectory
        if (runtimeDir != null) {
            val runtimeDirSocketPath = runtimeDir.resolve("$socketBaseName-$processDataDirectoryHash")
            if (UnixDomainSocketsUtil.isValidUdsPath(runtimeDirSocketPath)) {
                return runtimeDirSocketPath
            }
        }

        // Many possible tmp dirs (e.g. /tmp) are globally shared across all users,
        // so make sure that the socket path is unique per user
        val socketPathPerUser = "$socketBaseName-$userNameHash-$processDataDirectoryHash"
        val tmpDir = socketFallbackDirectory
        if (tmpDir != null) {
            val tempDirSocketPath = tmpDir.resolve(socketPathPerUser)
            if (UnixDomainSocketsUtil.isValidUdsPath(tempDirSocketPath)) {
                return tempDirSocketPath
            }
        }

        error("Failed to find a suitable socket path for socket '$socketBaseName'")
    }

    val socketBaseDirectory: Path?
        get() = when (Os.current) {
            Os.Linux -> System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }
            Os.Mac -> System.getProperty("java.io.tmpdir")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }
            Os.Windows -> System.getProperty("java.io.tmpdir")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }
        }

    val socketFallbackDirectory: Path?
        get() = when (Os.current) {
            Os.Linux -> Paths.get("/tmp")
            Os.Mac -> Paths.get("/tmp")
            Os.Windows -> System.getenv("SystemRoot")?.takeIf { it.isNotBlank() }?.let { Paths.get(it).resolve("Temp") }
        }

    private fun String.stableHash(): String {
        // Hex of the first 16 bytes of the SHA-256 digest: short enough for socket paths,
        // good enough to tell users and data directories on the same machine apart.
        val hash = MessageDigest.getInstance("SHA-256").digest(toByteArray())
        return hash.take(16).joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
