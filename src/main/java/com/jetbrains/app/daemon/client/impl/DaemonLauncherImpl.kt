/*
 * Runs an executable as a child process in the daemon data directory and returns the quoted
 * command, its exit code and the captured output lines. Two IO coroutines drain stdout and stderr
 * while the process's exit is awaited, and setupDebug must run before start.
 */
package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DaemonLauncherImpl(private val jvmDebug: Boolean) : DaemonLauncher {
  override suspend fun launch(debugPrefix: String, executable: Path, arguments: Array<String>): DaemonLaunchResult {
    val stdOutLines: MutableList<String> = mutableListOf<String>()
    val stdErrLines: MutableList<String> = mutableListOf<String>()

    val commandLine = listOf(executable.toString(), *arguments)
    // Quotes are for display only: arguments [a b] give "\"exe\" \"a b\"", while the process
    // receives commandLine unquoted.
    val command = commandLine.joinToString(" ") { "\"$it\"" }

    stdErrLines += "Launching '$command'..."

    val cwd: Path = DaemonPaths.dataDirectory.createDirectories()
    // withContext returns only after both child reader coroutines finish, so the lists are
    // complete when returned.
    val exitCode = withContext(Dispatchers.IO) {
      val processBuilder: ProcessBuilder = ProcessBuilder(commandLine).directory(cwd.toFile())
      setupDebug(processBuilder)
      val process: Process = processBuilder.start()
      launch(Dispatchers.IO) {
        process.inputStream.bufferedReader().use { reader ->
          for (line in reader.lineSequence()) {
            // The JVM debug agent's listen address goes to the console instead of the captured output
            if (line.contains("Listening for transport dt_socket at address")) println("$debugPrefix> $line") else stdOutLines += line
            // A cancelled scope stops reading after the current line.
            ensureActive()
          }
        }
      }
      launch(Dispatchers.IO) {
        process.errorStream.bufferedReader().use { reader ->
          for (line in reader.lineSequence()) {
            stdErrLines += "> $line"
            ensureActive()
          }
        }
      }
      // The child readers may still be draining output after exit.
      DaemonExitCode(process.onExit().await().exitValue())
    }

    return DaemonLaunchResult(
      command = command,
      exitCode = exitCode,
      stdout = stdOutLines,
      stderr = stdErrLines,
    )
  }

  /**
   * Sets the variable only when jvmDebug is on; otherwise the environment stays as inherited.
   */
  internal fun setupDebug(builder: ProcessBuilder) {
    if (jvmDebug) {
      val env = builder.environment()
      env["JETBRAINSD_DEBUG_PORT"] = "0"
    }
  }
}
