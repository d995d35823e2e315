/*
 * Hooks ssh-add runs into the authentication manager. Before a key is added, it may ask the user
 * and points an askpass log at a file for that run, then creates and pre-registers a session under
 * the add context's id. Afterwards it reports the outcome and removes that session.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.impl.runner.SshAddContext
import com.jetbrains.app.daemon.openssh.impl.runner.SshAddResult
import com.jetbrains.app.daemon.openssh.impl.runner.SshListener
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import java.nio.file.Path

private val LOG = Logger.tag("daemon-ssh")

internal class SshAddResultSshListenerImpl(
  private val connectionInfo: ConnectionInfo,
  private val id: SshConnectionId,
  private val authenticationManager: SshAuthenticationManager,
  private val sshPromptHandler: SshPromptHandler,
  private val cacheLocation: Path,
) : SshListener {
  override suspend fun beforeSshAdd(context: SshAddContext) {
    // The user is asked only when no askpass executable is set. A refusal cancels the context, but
    // the session below is still created and is closed later by afterSshAdd.
    if (connectionInfo.askpassExecutablePath == null) {
      val keyPath = context.keyPath
      val userDecision = sshPromptHandler.shouldAddKeyToSshAgent(keyPath)
      if (!userDecision) {
        context.cancel()
      }
      else {
        val logFile = createAskpassLogFile(cacheLocation, id, context.id)
        // The environment variable carries the log file path into the ssh-add run.
        context.environment["TB_ASKPASS_LOG"] = logFile.toString()
      }
    }

    authenticationManager.createSession(
      context.id,
      id,
      sshPromptHandler,
      connectionInfo.shouldAskForPassword,
    )
    authenticationManager.preRegisterSession(context.id)
  }

  override suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {
    try {
      when (result) {
        is SshAddResult.Failure -> sshPromptHandler.notifyAddKeyToAgentFailed(context.keyPath, result.errorMessage)
        SshAddResult.Success -> Unit
        SshAddResult.CancelledByUser -> LOG.info("The addition of SSH key: '${context.keyPath}' was cancelled by the user")
      }
    }
    finally {
      authenticationManager.deRegisterSession(context.id)
      authenticationManager.closeSession(context.id)
    }
  }

  override suspend fun onSshAddAskpassRequest(context: SshAddContext) {
    authenticationManager.reportAskpassRequest(context.id)
  }
}
