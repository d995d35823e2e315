package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import java.nio.file.Files
import kotlin.io.path.deleteIfExists
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Runs a deploy script on the host of [sshConnection] and serves it until it prints its result.
 *
 * The script gets [variablesToSet] assigned at its top and speaks through its output, one line each:
 * - `~DOWNLOAD FILE <url> <remote path>`: it waits on its input for `~END DOWNLOAD FILE <url>` once
 *   [downloadRequestHandler] has put the file there;
 * - `~PID <pid>`: the process id of the instance it started;
 * - `~REDEPLOY`: the deploy is to be run again from the start ([ShouldRedeployException]);
 * - `~POWERSHELL CORE`: the Windows script found itself in PowerShell Core;
 * - a line the [outputCallbacks] take as the result, which ends the deploy: the process keeps
 *   running (its SOCKS port, when the deploy asks for one, is the way to what it started), and
 *   its output goes on being read in [agentConnectionScope];
 * - any other line goes to the [outputCallbacks] and, when not structured (`{…}`), to the log.
 * Its end without a result is a [SshDeployException.ProcessFailed].
 */
class SshDeploySession<T : Any>(
  private val useInteractiveSsh: Boolean?,
  private val deploymentTarget: DeploymentTarget,
  private val sshConnection: SshConnection,
  private val agentConnectionScope: CoroutineScope,
  private val variablesToSet: Map<String, String>,
  private val environmentId: String,
  private val logger: Logger,
  private val scripts: ResourceDeployScripts,
  private val outputCallbacks: SshDeployOutputCallbacks<T>,
  private val downloadRequestHandler: SshDeployDownloadRequestHandler,
  private val loggingCallbacks: SshDeployLoggingCallbacks,
) {
  var isWindowsHost: Boolean = false
    private set

  private var pid: Long? = null

  private val logPrefix = loggingCallbacks.getLogMessagePrefix(environmentId, SshDeploySession::class.java.name)

  fun mainInstancePid(): Long = pid ?: error("The deploy script has not reported the pid of its instance")

  suspend fun deployEverything(): Pair<SshProcess, T> {
    isWindowsHost = when (deploymentTarget) {
      DeploymentTarget.Windows -> true
      DeploymentTarget.NotWindows -> false
      DeploymentTarget.Auto -> detectWindowsHost()
    }
    val process = startScript()
    val result = CompletableDeferred<T>()
    agentConnectionScope.launch {
      try {
        process.getOutput().collect { line ->
          if (!result.isCompleted) handleLine(line, process, result) else handleCustomLine(line)
        }
        val exitCode = process.awaitFinished()
        result.completeExceptionally(SshDeployException.ProcessFailed(process.awaitErrors(), exitCode))
      }
      catch (e: Throwable) {
        result.completeExceptionally(e)
      }
    }
    try {
      return process to result.await()
    }
    catch (e: Throwable) {
      process.close(true)
      throw e
    }
  }

  private suspend fun handleLine(line: String, process: SshProcess, result: CompletableDeferred<T>) {
    when {
      line.startsWith(DOWNLOAD_FILE) -> {
        val (url, remotePath) = line.removePrefix(DOWNLOAD_FILE).split(' ', limit = 2)
        downloadRequestHandler.handleDownloadRequest(url, remotePath, sshConnection, process, isWindowsHost)
      }
      line.startsWith(PID) -> pid = line.removePrefix(PID).trim().toLong()
      line == REDEPLOY -> throw ShouldRedeployException()
      line == POWERSHELL_CORE -> throw SshDeployException.PowershellCoreNotSupported()
      else -> {
        val parsed = outputCallbacks.tryParseResult(line)
        if (parsed != null) {
          result.complete(parsed)
          return
        }
        handleCustomLine(line)
      }
    }
  }

  private suspend fun handleCustomLine(line: String) {
    outputCallbacks.handleCustomStdoutLine(line)
    if (!line.startsWith("{")) logger.info(logPrefix + line)
  }

  // `uname` answers on Linux and macOS; a Windows shell knows no such command. Exit code 255 is ssh's own failure.
  private suspend fun detectWindowsHost(): Boolean {
    val probe = sshConnection.executeCommand(arrayOf("uname"), false, false, false)
    val exitCode = probe.awaitFinished()
    if (exitCode == 255) throw SshDeployException.ProcessFailed(probe.awaitErrors(), exitCode)
    return exitCode != 0
  }

  private suspend fun startScript(): SshProcess {
    val script = scripts.script(isWindowsHost, variablesToSet)
    val allocatePty = useInteractiveSsh == true
    if (!isWindowsHost) {
      return sshConnection.executeCommand(arrayOf("sh", "-c", shellQuote(script)), false, true, allocatePty)
    }
    // A Windows command line is too short for the script: it goes to the home folder first, and deletes itself when run
    val remoteName = ".deploy-${Random.nextLong().toULong()}.ps1"
    val localFile = Files.createTempFile("deploy", ".ps1")
    try {
      localFile.writeText(script)
      uploadFile(localFile, remoteName, MutableStateFlow(0f), sshConnection, true, logger)
    }
    finally {
      localFile.deleteIfExists()
    }
    return sshConnection.executeCommand(
      arrayOf("powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-File", remoteName), false, true, allocatePty)
  }

  private companion object {
    const val DOWNLOAD_FILE = "~DOWNLOAD FILE "
    const val PID = "~PID "
    const val REDEPLOY = "~REDEPLOY"
    const val POWERSHELL_CORE = "~POWERSHELL CORE"
  }
}
