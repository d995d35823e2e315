package com.jetbrains.app.daemon.os.win

import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher
import com.jetbrains.app.daemon.os.process.CommandRunner
import java.net.URI

/** Opens a URI with the handler the system registered for its scheme. */
class WinUriLauncher : SystemUriLauncher {
  override suspend fun launchUri(uri: URI) {
    val result = CommandRunner.runCapturingOutput(listOf("rundll32", "url.dll,FileProtocolHandler", uri.toString()))
    check(result.exitCode == 0) { "rundll32 failed (${result.exitCode}): ${result.output.getOrNull()}" }
  }
}
