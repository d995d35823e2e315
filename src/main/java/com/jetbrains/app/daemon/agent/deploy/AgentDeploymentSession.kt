/*
 * Wraps a generic SSH deploy session built with the agent's deploy scripts and output callbacks,
 * and turns its failures into agent-specific exceptions. The logging callbacks go both to the
 * inner session and to the output callbacks that parse its lines. Subclasses read the host type
 * and main instance pid from the inner session.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.ssh.deploy.DeploymentTarget
import com.jetbrains.app.daemon.ssh.deploy.SshDeployException
import com.jetbrains.app.daemon.ssh.deploy.SshDeploySession
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import kotlinx.coroutines.CoroutineScope

open class AgentDeploymentSession(
  useInteractiveSsh: Boolean?,
  deploymentTarget: DeploymentTarget,
  protected val sshConnection: SshConnection,
  agentConnectionScope: CoroutineScope,
  variablesToSet: Map<String, String>,
  environmentId: String,
  logger: Logger,
  private val downloadRequestHandler: AgentDeploymentDownloadRequestHandler,
  private val loggingCallbacks: AgentDeploymentLoggingCallbacks,
) {
  private val session = SshDeploySession(
    useInteractiveSsh,
    deploymentTarget,
    sshConnection,
    agentConnectionScope,
    variablesToSet,
    environmentId,
    logger,
    DeployScripts,
    AgentDeploymentOutputCallbacks(environmentId, logger, loggingCallbacks),
    downloadRequestHandler,
    loggingCallbacks
  )

  protected val isWindowsHost: Boolean get() = session.isWindowsHost
  protected fun mainInstancePid(): Long = session.mainInstancePid()

  /**
   * Returns the remote process and the parsed connection details. Upload and PowerShell Core
   * failures are rethrown without their details, and process failures keep only the SSH errors and
   * exit code. Any other exception passes through unchanged.
   */
  open suspend fun deployEverything(): Pair<SshProcess, DaemonConnectionDetails> {
    try {
      return session.deployEverything()
    }
    catch (e: SshDeployException.UploadError) {
      throw DeployExceptions.UploadError()
    }
    catch (e: SshDeployException.PowershellCoreNotSupported) {
      throw DeployExceptions.PowershellCoreNotSupported()
    }
    catch (e: SshDeployException.ProcessFailed) {
      throw DeployAgentFailed(e.sshErrors, e.exitCode)
    }
  }

}
