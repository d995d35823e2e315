package com.jetbrains.app.daemon.os.desktop

import java.net.URI

/** Opens a URI with the system's default application, e.g. a web page in the browser. */
interface SystemUriLauncher {
  suspend fun launchUri(uri: URI)
}
