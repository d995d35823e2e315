/*
 * Reads the default value of the current user's scheme command key and takes the program from it.
 */
package com.jetbrains.app.daemon.os.win

import com.jetbrains.app.daemon.applications.SystemJetBrainsAppLocator
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.nio.file.Path
import kotlin.io.path.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The program of the current user's `jetbrains` scheme command, unless it is the daemon's. */
class WinJetBrainsAppLocator : SystemJetBrainsAppLocator {
  override suspend fun findAppInstallationPath(): Path? = withContext(Dispatchers.IO) {
    val hkcu = WinReg.HKEY_CURRENT_USER
    // The value's existence is checked first, so a missing registration yields null.
    if (!Advapi32Util.registryValueExists(hkcu, COMMAND_KEY, "")) return@withContext null
    val command = Advapi32Util.registryGetStringValue(hkcu, COMMAND_KEY, "").trim()
    // A quoted command keeps the text up to the closing quote, so `"C:\Apps\x.exe" handleUri "%1"`
    // gives C:\Apps\x.exe. An unquoted command keeps its first word.
    val program = Path(if (command.startsWith('"')) command.drop(1).substringBefore('"') else command.substringBefore(' '))
    // The daemon's own executable counts as no app.
    if (program == DaemonPaths.currentDaemonExecutable) null else program
  }
}
