package com.jetbrains.app.daemon.os.desktop

import java.net.URI
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** The scheme of the URIs the daemon handles. */
const val JETBRAINS_URI_SCHEME = "jetbrains"

/** The system's handling of `jetbrains://` URIs. */
interface SystemUriSchemeHandler {
  /** Makes the system run `<daemon executable> handleUri <uri>` for a `jetbrains://` URI; slower follow-up work runs in [scope]. */
  suspend fun registerSystemUriSchemeHandler(scope: CoroutineScope)

  /** Starts the app at [appPath] (its executable, or its bundle on macOS) with [uri]; the process lives as long as the app. */
  suspend fun launchApp(appPath: Path, uri: URI): Process
}
