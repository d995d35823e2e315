package com.jetbrains.app.daemon.os.linux

import com.jetbrains.app.daemon.info.APP_NAME
import com.jetbrains.app.daemon.os.desktop.JETBRAINS_URI_SCHEME
import com.jetbrains.app.daemon.os.desktop.SystemUriSchemeHandler
import com.jetbrains.app.daemon.os.process.CommandRunner
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("linux-uri-scheme")

/**
 * Registers the scheme the freedesktop.org way: a desktop entry that runs the daemon executable, made the
 * default application of `x-scheme-handler/jetbrains` in the user's `mimeapps.list`.
 */
class LinuxUriSchemeHandler : SystemUriSchemeHandler {
  override suspend fun registerSystemUriSchemeHandler(scope: CoroutineScope) {
    val applications = XdgSchemeAssociation.applicationsDirectory
    withContext(Dispatchers.IO) {
      applications.resolve(XdgSchemeAssociation.DESKTOP_FILE).createParentDirectories().writeText(
        """
        |[Desktop Entry]
        |Type=Application
        |Name=$APP_NAME
        |Exec=${XdgSchemeAssociation.quoteExecArgument(DaemonPaths.currentDaemonExecutable.toString())} handleUri %u
        |NoDisplay=true
        |Terminal=false
        |MimeType=${XdgSchemeAssociation.MIME_TYPE};
        |""".trimMargin()
      )
      XdgSchemeAssociation.setDefault(XdgSchemeAssociation.DESKTOP_FILE)
    }
    LOG.info("Registered ${applications.resolve(XdgSchemeAssociation.DESKTOP_FILE)}")
    scope.launch {
      // refreshes the desktop's cache of handlers, where the tool is there
      val result = runCatching { CommandRunner.runCapturingOutput(listOf("update-desktop-database", applications.toString())) }
      LOG.debug("update-desktop-database: ${result.map { it.exitCode }}")
    }
  }

  override suspend fun launchApp(appPath: Path, uri: URI): Process = withContext(Dispatchers.IO) {
    ProcessBuilder(appPath.toString(), uri.toString())
      .redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
  }
}

/** The desktop entries and the user's `mimeapps.list` (XDG base directories, desktop entry and MIME applications specs). */
internal object XdgSchemeAssociation {
  const val DESKTOP_FILE = "jetbrainsd-uri-handler.desktop"
  const val MIME_TYPE = "x-scheme-handler/$JETBRAINS_URI_SCHEME"
  private const val SECTION = "[Default Applications]"

  private fun env(name: String): String? = System.getenv(name)?.takeIf { it.isNotEmpty() }
  private val home get() = Path(System.getProperty("user.home"))

  val applicationsDirectory: Path get() = (env("XDG_DATA_HOME")?.let(::Path) ?: home.resolve(".local/share")).resolve("applications")
  private val mimeAppsList: Path get() = (env("XDG_CONFIG_HOME")?.let(::Path) ?: home.resolve(".config")).resolve("mimeapps.list")
  private val dataDirectories: List<Path>
    get() = listOf(applicationsDirectory) +
            (env("XDG_DATA_DIRS") ?: "/usr/local/share:/usr/share").split(':').filter { it.isNotEmpty() }.map { Path(it, "applications") }

  /** The desktop entry the user's `mimeapps.list` names for the scheme. */
  fun defaultDesktopFile(): String? {
    if (!mimeAppsList.exists()) return null
    var inSection = false
    for (line in mimeAppsList.readLines()) {
      if (line.startsWith("[")) inSection = line.trim() == SECTION
      else if (inSection && line.substringBefore('=').trim() == MIME_TYPE) {
        return line.substringAfter('=').split(';').map { it.trim() }.firstOrNull { it.isNotEmpty() }
      }
    }
    return null
  }

  fun setDefault(desktopFile: String) {
    val entry = "$MIME_TYPE=$desktopFile;"
    val result = mutableListOf<String>()
    var inSection = false
    var written = false
    for (line in if (mimeAppsList.exists()) mimeAppsList.readLines() else emptyList()) {
      if (line.startsWith("[")) {
        if (inSection && !written) result.add(entry).also { written = true }
        inSection = line.trim() == SECTION
      }
      else if (inSection && line.substringBefore('=').trim() == MIME_TYPE) {
        if (!written) result.add(entry).also { written = true }
        continue
      }
      result.add(line)
    }
    if (!written) {
      if (!inSection) result.add(SECTION)
      result.add(entry)
    }
    mimeAppsList.createParentDirectories().writeText(result.joinToString("\n", postfix = "\n"))
  }

  /** The program an installed desktop entry runs: the first word of its `Exec` line. */
  fun executableOf(desktopFile: String): Path? {
    val file = dataDirectories.map { it.resolve(desktopFile) }.firstOrNull { it.exists() } ?: return null
    val exec = file.readLines().firstOrNull { it.startsWith("Exec=") }?.removePrefix("Exec=")?.trim() ?: return null
    val program = if (exec.startsWith('"')) exec.drop(1).substringBefore('"').replace("\\\\", "\\").replace(Regex("""\\(.)"""), "$1")
                  else exec.substringBefore(' ')
    return Path(program)
  }

  /** A quoted `Exec` argument: `"`, `` ` ``, `$` and `\` escaped, and each escape doubled for the string value. */
  fun quoteExecArgument(argument: String): String =
    "\"" + argument.replace(Regex("""[\\"`$]""")) { "\\\\" + it.value.replace("\\", "\\\\") } + "\""
}
