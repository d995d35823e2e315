/*
 * Opens a URI with macOS `open` and fails when it exits with a non-zero code.
 */
package com.jetbrains.app.daemon.os.mac

import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher
import com.jetbrains.app.daemon.os.process.CommandRunner
import java.net.URI

/** Opens a URI with `open`. */
class MacUriLauncher : SystemUriLauncher {
  override suspend fun launchUri(uri: URI) {
    val result = CommandRunner.runCapturingOutput(listOf("open", uri.toString()))
    // The message carries the captured output, or null when capturing it failed.
    check(result.exitCode == 0) { "open failed (${result.exitCode}): ${result.output.getOrNull()}" }
  }
}
