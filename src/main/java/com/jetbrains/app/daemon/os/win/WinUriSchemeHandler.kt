/*
 * Registers the `jetbrains` scheme under the current user's registry classes, so Windows runs the
 * daemon executable with `handleUri` and the URI. The locator reads the command key back through
 * the same constants. launchApp starts the app with the URI as its only argument and discards its
 * output.
 */
package com.jetbrains.app.daemon.os.win

import com.jetbrains.app.daemon.info.APP_NAME
import com.jetbrains.app.daemon.os.desktop.JETBRAINS_URI_SCHEME
import com.jetbrains.app.daemon.os.desktop.SystemUriSchemeHandler
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.os.win.Win32ArgumentHelper
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.net.URI
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A per-user location, so no administrator rights are needed.
 */
internal const val SCHEME_KEY = "Software\\Classes\\$JETBRAINS_URI_SCHEME"
internal const val COMMAND_KEY = "$SCHEME_KEY\\shell\\open\\command"

/** Registers the scheme for the current user: `HKCU\Software\Classes\jetbrains` runs the daemon executable. */
class WinUriSchemeHandler : SystemUriSchemeHandler {
  override suspend fun registerSystemUriSchemeHandler(scope: CoroutineScope) = withContext(Dispatchers.IO) {
    val hkcu = WinReg.HKEY_CURRENT_USER
    // Creating the command key also creates the missing keys above it, including the scheme key
    // written next.
    Advapi32Util.registryCreateKey(hkcu, COMMAND_KEY)
    Advapi32Util.registrySetStringValue(hkcu, SCHEME_KEY, "", "URL:$APP_NAME")
    // The empty "URL Protocol" value is what marks the key as a URL scheme handler to Windows.
    Advapi32Util.registrySetStringValue(hkcu, SCHEME_KEY, "URL Protocol", "")
    // The path is quoted, so a path with spaces stays one program.
    val executable = Win32ArgumentHelper.quoteArgument(DaemonPaths.currentDaemonExecutable.toString())
    // %1 is quoted, so a URI with spaces reaches the daemon as a single argument.
    Advapi32Util.registrySetStringValue(hkcu, COMMAND_KEY, "", "$executable handleUri \"%1\"")
  }

  override suspend fun launchApp(appPath: Path, uri: URI): Process = withContext(Dispatchers.IO) {
    // Output is discarded and never piped, so the app cannot stall on a full pipe that nobody
    // reads.
    ProcessBuilder(appPath.toString(), uri.toString())
      .redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
  }
}
