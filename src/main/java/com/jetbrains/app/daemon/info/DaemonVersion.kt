/*
 * Works out the daemon's current version, once, on first access. A trimmed override file in the
 * install directory is preferred over the built-in BuildInfo string.
 */
package com.jetbrains.app.daemon.info

import com.jetbrains.app.os.Os
import com.jetbrains.app.tool.version.Version
import java.nio.file.Files
import java.nio.file.Paths

object DaemonVersion {
    const val VERSION_FILE_NAME = "VERSION"

    val CURRENT_STRING: String get() = CURRENT.toString()

    private const val VERSION_OVERRIDE_FILE_NAME = "VERSION-OVERRIDE"

    /**
     * If the chosen string does not parse, the first access throws, whether the string came from
     * the override file or the built-in value.
     */
    val CURRENT: Version by lazy {
        val currentString = readOverrideVersion() ?: BuildInfo.VERSION

        Version.parseOrNull(currentString)
            ?: error("Can't parse current version " + currentString)
    }

    private fun readOverrideVersion(): String? {
        return try {
            // On Mac the file is looked up under Contents, for example
            // /X/Contents/VERSION-OVERRIDE.
            val overrideVersionRelativePath = when (Os.current) {
                Os.Windows -> Paths.get(VERSION_OVERRIDE_FILE_NAME)
                Os.Linux -> Paths.get(VERSION_OVERRIDE_FILE_NAME)
                Os.Mac -> Paths.get("Contents", VERSION_OVERRIDE_FILE_NAME)
            }
            val overridePath = thisBundleDirectory.resolve(overrideVersionRelativePath)
            Files.readString(overridePath).trim()
        } catch (ignored: Exception) {
            null
        }
    }
}
