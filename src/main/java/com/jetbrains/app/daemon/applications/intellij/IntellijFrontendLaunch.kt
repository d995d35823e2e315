/*
 * Starts an IntelliJ installation's launcher as a separate process. launch moves to the IO
 * dispatcher and gets the launcher from launcherPath. launcherPath reads the product-info.json
 * found by productInfoPath and takes the first "launch" entry whose "os" matches the current OS.
 * The process is then started with its output and error discarded, and nothing waits for it to
 * exit.
 */
package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.os.Os
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val LOG = Logger.tag("IntellijFrontendLaunch")

/** Starts [ide] as a frontend that connects to [url]. */
suspend fun invokeIntellijFrontendLaunch(ide: IntellijIde, url: String) = launch(ide, listOf(url))

/** Starts [ide] as a light frontend on [launchPath] that connects to [url]. */
suspend fun invokeIntellijFrontendLaunchLight(ide: IntellijIde, launchPath: String, url: String) =
  launch(ide, listOf(launchPath, url))

private suspend fun launch(ide: IntellijIde, args: List<String>) {
  withContext(Dispatchers.IO) {
    // Throws IllegalStateException when there is no product-info.json or no entry for this OS, and
    // the error reaches the caller of either public function.
    val launcher = launcherPath(Path(ide.installDirectory))
    LOG.info("Starting $launcher $args")
    // The launcher path comes first, then the arguments. With both streams discarded, nothing has
    // to read the child's output.
    ProcessBuilder(listOf(launcher.toString()) + args)
      .redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
  }
}

/** The installation's product-info.json, if it has one. */
internal fun productInfoPath(installDirectory: Path): Path? =
  listOf("product-info.json", "Contents/Resources/product-info.json")
    .map { installDirectory.resolve(it) }
    .firstOrNull { it.exists() }

/** The launcher that the installation's product-info.json names for this OS. */
internal fun launcherPath(installDirectory: Path): Path {
  // The installation root is checked before Contents/Resources, so a file in the root wins if both
  // exist.
  val info = productInfoPath(installDirectory) ?: error("No product-info.json in $installDirectory")
  val os = when (Os.current) {
    Os.Linux -> "linux"
    Os.Mac -> "macos"
    Os.Windows -> "windows"
  }
  // A missing "launch" key gives an empty list and so the error below. An entry without "os" never
  // matches. Case is ignored, so "macOS" matches "macos".
  val launch = Json.parseToJsonElement(info.readText()).jsonObject["launch"]?.jsonArray.orEmpty()
                 .map { it.jsonObject }
                 .firstOrNull { it["os"]?.jsonPrimitive?.content.equals(os, ignoreCase = true) }
               ?: error("$info names no launcher for $os")
  // launcherPath is resolved against the folder that holds product-info.json, not
  // installDirectory. For example, X/Contents/Resources/product-info.json with "../MacOS/idea"
  // normalizes to X/Contents/MacOS/idea. getValue throws if an entry has no launcherPath.
  return info.parent.resolve(launch.getValue("launcherPath").jsonPrimitive.content).normalize()
}
