/*
 * Adds one key file to an ssh agent by running ssh-add with verbose output, using the agent
 * interface's environment plus the add context's. Stderr is parsed into events for
 * AskpassEventCollector while its raw text is also buffered. The exit code decides between Success
 * and a Failure carrying that text.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.impl.SshEventParser
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.ssh.util.InputStreamRepeatableFlow
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.future.await

private val LOG = Logger.tag("daemon-ssh")

internal class AddKeyWithSshAdd(
  private val keyPath: Path,
  private val agent: CliSshAgentInterface,
  private val context: SshAddContext,
) : suspend (CoroutineScope) -> SshAddResult {

  override suspend fun invoke(coroutineScope: CoroutineScope): SshAddResult {
    val sshAddPath = "ssh-add"

    // -vv adds verbose debug lines to stderr, which the event parser then sees.
    val command = arrayOf(sshAddPath, "-vv", keyPath.toString())
    val addToAgentProcess = ProcessBuilder(*command).also { with(agent) { it.setEnv(context.environment) } }.start()

    val errorFlow = InputStreamRepeatableFlow(
      scope = GlobalScope,
      name = "ssh-add pid ${addToAgentProcess.pid()}",
      inputStream = addToAgentProcess.errorStream
    )
    // Collects the stderr text while the parsed events are handed to the collector
    val errorOutput = agent.scope.async {
      val errorCollector = StringBuilder()
      // Each line is appended to the buffer before it reaches the parser, so the returned text
      // holds every line.
      SshEventParser.toEventFlow(errorFlow.flow.onEach(AppendLineToBuffer(errorCollector)))
        .collect(AskpassEventCollector(agent, context))
      errorCollector.toString()
    }

    // Waits for ssh-add to exit while the stderr coroutine keeps running.
    val finished = addToAgentProcess.onExit().await()
    val returnCode = finished.exitValue()
    if (returnCode == 0) {
      LOG.info("Successfully added identity key to agent")
      return SshAddResult.Success
    }
    else {
      val stdout = try {
        // Read only on failure, after exit, so the whole remaining stdout is returned at once.
        addToAgentProcess.inputStream.readAllBytes().toString(Charsets.UTF_8)
      }
      catch (e: Exception) {
        currentCoroutineContext().ensureActive()
        "(no data: $e)"
      }
      val stderr = try {
        // Waits for the stderr coroutine; a failure there yields a "(no data: ...)" text unless
        // this coroutine was cancelled.
        errorOutput.await()
      }
      catch (e: Exception) {
        currentCoroutineContext().ensureActive()
        "(no data: $e)"
      }
      agent.logProcessError("Failed to add key $keyPath to ssh-agent", command, returnCode, stdout, stderr)
      return SshAddResult.Failure(returnCode, stderr)
    }
  }
}
