/*
 * Opens a URI with xdg-open and fails when the tool exits with a non-zero code.
 */
package com.jetbrains.app.daemon.os.linux

import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher
import com.jetbrains.app.daemon.os.process.CommandRunner
import java.net.URI

/** Opens a URI with `xdg-open`. */
class LinuxUriLauncher : SystemUriLauncher {
  override suspend fun launchUri(uri: URI) {
    val result = CommandRunner.runCapturingOutput(listOf("xdg-open", uri.toString()))
    // The message carries the captured output, or null when capturing it failed.
    check(result.exitCode == 0) { "xdg-open failed (${result.exitCode}): ${result.output.getOrNull()}" }
  }
}
