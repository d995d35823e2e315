package com.jetbrains.app.daemon.os.linux

import com.jetbrains.app.daemon.applications.SystemJetBrainsAppLocator
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The program of the desktop entry that the user's `mimeapps.list` makes the handler of `jetbrains://` URIs. */
class LinuxJetBrainsAppLocator : SystemJetBrainsAppLocator {
  override suspend fun findAppInstallationPath(): Path? = withContext(Dispatchers.IO) {
    val desktopFile = XdgSchemeAssociation.defaultDesktopFile()
    if (desktopFile == null || desktopFile == XdgSchemeAssociation.DESKTOP_FILE) null
    else XdgSchemeAssociation.executableOf(desktopFile)
  }
}
