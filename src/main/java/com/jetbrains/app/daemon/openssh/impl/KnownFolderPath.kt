/*
 * Resolves a Windows known folder through Shell32 and falls back to an environment variable when
 * that lookup throws.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception

private val LOG: Logger = Logger.tag("daemon-ssh")

internal fun tryGetKnownFolderPath(knownFolder: Guid.GUID, fallbackEnv: String): String? {
    return try {
        Shell32Util.getKnownFolderPath(knownFolder)
    } catch (e: Win32Exception) {
        LOG.debug("Failed to retrieve known folder: $knownFolder", e)
        // This is null when the variable is unset, and windowsPaths then drops that candidate.
        System.getenv(fallbackEnv)
    }
}
