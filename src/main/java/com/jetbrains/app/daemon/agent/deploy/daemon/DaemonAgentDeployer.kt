/*
 * Deploys the agent over SSH and returns the running process with its connection details, trying
 * up to five times. Each attempt runs a deployment session and then probes the agent version. A
 * compatible agent is kept, a redeploy request closes the process and moves on to a forceful
 * attempt, and a failure closes the process and throws. All attempts share one supervisor-job
 * scope for their sessions; it is cancelled once the kept process finishes, or at once if deploy
 * throws.
 */
package com.jetbrains.app.daemon.agent.deploy.daemon

import com.jetbrains.app.daemon.agent.deploy.AgentDeploymentSession
import com.jetbrains.app.daemon.agent.deploy.DaemonConnectionDetails
import com.jetbrains.app.daemon.agent.deploy.ToolboxAgentDeployUtils
import com.jetbrains.app.daemon.agent.deploy.redeploy.AgentVersionCheckResult
import com.jetbrains.app.daemon.agent.deploy.redeploy.AgentVersionProbe
import com.jetbrains.app.daemon.agent.deploy.redeploy.SocksAgentRedeployProbeConnector
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionProvider
import com.jetbrains.app.daemon.ssh.deploy.DeploymentTarget
import com.jetbrains.app.daemon.ssh.deploy.ShouldRedeployException
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shared with the deploy utilities, which log their warnings through it.
 */
val LOG: Logger = Logger.tag("DaemonAgentDeployer")

internal object DaemonAgentDeployer {

  private const val MAX_DEPLOY_ATTEMPTS = 5

  suspend fun deploy(
    sshConnectionService: SshConnectionService,
    openSshConfig: OpenSshConfig,
    promptHandler: SshPromptHandler,
    connectionInfo: ConnectionInfo,
    agentBuildNumber: String,
    handshakeVersionProvider: AgentHandshakeVersionProvider,
  ): Pair<SshProcess, DaemonConnectionDetails> {
    val sshConnection = sshConnectionService.connect(openSshConfig, promptHandler, connectionInfo)
    // The SSH connection id also serves as the environment id for the sessions and messages.
    val environmentId = sshConnection.sshConnectionId.id
    return deploy(sshConnection, environmentId, agentBuildNumber, handshakeVersionProvider)
  }


  internal suspend fun deploy(
    sshConnection: SshConnection,
    environmentId: String,
    agentBuildNumber: String,
    handshakeVersionProvider: AgentHandshakeVersionProvider,
  ): Pair<SshProcess, DaemonConnectionDetails> {
    val agentConnectionJob = SupervisorJob()
    // The job has no parent, so the sessions' coroutines outlive this call; a SupervisorJob keeps
    // one failed child from cancelling the others.
    val agentConnectionScope = CoroutineScope(agentConnectionJob + Dispatchers.IO)
    val redeployProbe = AgentVersionProbe(connector = SocksAgentRedeployProbeConnector())

    try {
      // Only the first attempt deploys normally; later ones pass forcefulDeploy as true.
      repeat(MAX_DEPLOY_ATTEMPTS) { attemptIndex ->
        val forcefulDeploy = attemptIndex > 0
        val (deployedProcess, connectionDetails) = deployAttempt(
          agentBuildNumber = agentBuildNumber,
          forcefulDeploy = forcefulDeploy,
          sshConnection = sshConnection,
          agentConnectionScope = agentConnectionScope,
          environmentId = environmentId,
        )
        when (val probeResult = redeployProbe.probe(deployedProcess, connectionDetails, handshakeVersionProvider)) {
          AgentVersionCheckResult.Compatible -> {
            // Watching the process in the same scope ties the scope's lifetime to the kept process
            // instead of to this call.
            cleanupOnExit(agentConnectionScope, agentConnectionJob, deployedProcess)
            return deployedProcess to connectionDetails
          }

          AgentVersionCheckResult.RedeployNeeded -> closeIntermediateProcess(deployedProcess)
          is AgentVersionCheckResult.Failure -> {
            closeIntermediateProcess(deployedProcess)
            throw IllegalStateException(probeResult.message, probeResult.cause)
          }
        }

        // With five attempts the indices run from 0 to 4, so a redeploy request on index 4 makes
        // this check throw instead of trying again.
        check(attemptIndex != MAX_DEPLOY_ATTEMPTS - 1) {
          "Existing Toolbox Agent still requires redeploy after forceful deploy for environment: $environmentId"
        }
        LOG.debug("Existing Toolbox Agent accepted quit request for environment: $environmentId. Retrying forceful deploy.")
      }
      error("Failed to deploy Toolbox Agent for environment: $environmentId")
    }
    catch (t: Throwable) {
      // Throwable includes cancellation, so a cancelled or failed deploy also cancels every
      // session coroutine.
      agentConnectionJob.cancel()
      throw t
    }
  }

  private suspend fun deployAttempt(
    agentBuildNumber: String,
    forcefulDeploy: Boolean,
    sshConnection: SshConnection,
    agentConnectionScope: CoroutineScope,
    environmentId: String,
  ): Pair<SshProcess, DaemonConnectionDetails> {
    // A fresh provider and variable set are built per attempt, so each attempt also gets a new run
    // script name.
    val agentDistributionProvider = DaemonAgentDistributionProviderImpl(agentBuildNumber)
    // Null means no cache directory override, so cache_dir is empty.
    val (variablesToSet, possibleUrlsToDownload) =
      ToolboxAgentDeployUtils.prepareVariablesToSet(agentDistributionProvider, forcefulDeploy, null)
    val deploymentSession = AgentDeploymentSession(
      null,
      deploymentTarget = DeploymentTarget.Auto,
      sshConnection = sshConnection,
      agentConnectionScope = agentConnectionScope,
      variablesToSet = variablesToSet,
      environmentId = environmentId,
      logger = Logger.tag("AgentDeploymentSession"),
      downloadRequestHandler = DaemonAgentDeploymentDownloadRequestHandler(agentDistributionProvider, possibleUrlsToDownload, Logger),
      loggingCallbacks = DaemonAgentDeploymentLoggingCallbacks,
    )
    // A session asking for a redeploy gets exactly one more deploy run
    return try {
      deploymentSession.deployEverything()
    }
    catch (e: ShouldRedeployException) {
      LOG.debug("Restarting the deploy for environment: $environmentId", e)
      // A second ShouldRedeployException is not caught here; it leaves deploy through its catch
      // and cancels the job.
      deploymentSession.deployEverything()
    }
  }

  private fun cleanupOnExit(
    agentConnectionScope: CoroutineScope,
    agentConnectionJob: Job,
    deployedProcess: SshProcess,
  ) {
    agentConnectionScope.launch(block = CancelAgentConnectionOnExit(deployedProcess, agentConnectionJob))
  }

  private suspend fun closeIntermediateProcess(process: SshProcess) {
    process.close(false)
    // Waits at most five seconds for the process to end and goes on even if it has not.
    withTimeoutOrNull(5.seconds, AwaitProcessFinished(process))
    delay(500.milliseconds)
  }
}
