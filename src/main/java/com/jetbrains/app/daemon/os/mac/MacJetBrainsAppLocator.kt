package com.jetbrains.app.daemon.os.mac

import com.jetbrains.app.daemon.applications.SystemJetBrainsAppLocator
import com.jetbrains.app.daemon.os.desktop.JETBRAINS_URI_SCHEME
import java.nio.file.Path
import kotlin.io.path.Path

/** The app bundle Launch Services opens `jetbrains://` URIs with. */
class MacJetBrainsAppLocator : SystemJetBrainsAppLocator {
  override suspend fun findAppInstallationPath(): Path? {
    val path = runChecked(jxa("var app = $.NSWorkspace.sharedWorkspace.URLForApplicationToOpenURL($.NSURL.URLWithString('$JETBRAINS_URI_SCHEME://')); " +
                       "app.isNil() ? '' : app.path.js")).trim()
    // An empty string comes from the script's nil branch when no handler is set. The daemon's own
    // bundle is also reported as null, so only another app is returned.
    return if (path.isEmpty() || Path(path) == daemonAppBundle) null else Path(path)
  }
}
