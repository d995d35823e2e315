package com.jetbrains.app.daemon.os.mac

import com.jetbrains.app.daemon.os.desktop.JETBRAINS_URI_SCHEME
import com.jetbrains.app.daemon.os.desktop.SystemUriSchemeHandler
import com.jetbrains.app.daemon.os.process.CommandRunner
import com.jetbrains.app.daemon.shared.DaemonPaths
import java.net.URI
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val LSREGISTER =
  "/System/Library/Frameworks/CoreServices.framework/Frameworks/LaunchServices.framework/Support/lsregister"

/** The daemon's app bundle, whose Info.plist declares the scheme. */
internal val daemonAppBundle: Path get() = DaemonPaths.currentBundleDirectory.resolve(DaemonPaths.bundleDirectoryName)

/** Registers the daemon's app bundle with Launch Services and makes it the default handler of the scheme. */
class MacUriSchemeHandler : SystemUriSchemeHandler {
  override suspend fun registerSystemUriSchemeHandler(scope: CoroutineScope) {
    runChecked(listOf(LSREGISTER, "-f", daemonAppBundle.toString()))
    runChecked(jxa("""$.NSWorkspace.sharedWorkspace.setDefaultApplicationAtURLToOpenURLsWithSchemeCompletionHandler(""" +
            """$.NSURL.fileURLWithPath(${jsString(daemonAppBundle.toString())}), '$JETBRAINS_URI_SCHEME', null)"""))
  }

  /** `open -W` lives as long as the app does. */
  override suspend fun launchApp(appPath: Path, uri: URI): Process = withContext(Dispatchers.IO) {
    ProcessBuilder("open", "-W", "-a", appPath.toString(), uri.toString())
      .redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
  }
}

/** A JavaScript for Automation script run with AppKit. */
internal fun jxa(script: String): List<String> = listOf("osascript", "-l", "JavaScript", "-e", "ObjC.import('AppKit'); $script")

internal fun jsString(value: String): String = "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"

internal suspend fun runChecked(command: List<String>): String {
  val result = CommandRunner.runCapturingOutput(command)
  val output = result.output.getOrNull().orEmpty()
  check(result.exitCode == 0) { "${command.first()} failed (${result.exitCode}): $output" }
  return output
}
