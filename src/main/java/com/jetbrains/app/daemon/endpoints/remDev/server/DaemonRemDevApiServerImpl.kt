/*
 * Serves agent deploy requests. It looks up the SSH connection context and prompt handler
 * registered for the request's connection handle, runs DaemonAgentDeployer over that connection,
 * and turns the outcome into a response object. On success the response carries the agent's RPC
 * listen address and auth token. Any thrown error, except cancellation of the caller, becomes an
 * AgentDeployError with a message.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.deploy.DeployAgentFailed
import com.jetbrains.app.daemon.agent.deploy.daemon.DaemonAgentDeployer
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployError
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployResponse
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeploySuccess
import com.jetbrains.app.daemon.endpoints.ssh.server.ApiOpenSshConfigImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.SshConnectionRegistry
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionProvider
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private val LOG = Logger.tag("DaemonRemDevApiServerImpl")

class DaemonRemDevApiServerImpl(
    private val sshConnectionService: SshConnectionService,
    private val promptHandlerRegistry: WebSocketPromptHandlerRegistry,
    private val sshConnectionRegistry: SshConnectionRegistry,
) : DaemonRemDevApiServer {

    override suspend fun deployAgent(request: AgentDeployRequest): AgentDeployResponse {
        try {
            val connectionContext = sshConnectionRegistry.get(request.connectionHandle)
            val promptHandler = promptHandlerRegistry.get(request.connectionHandle)

            // Only the details component of the deploy result is used; the first component is
            // discarded.
            val (_, details) = DaemonAgentDeployer.deploy(
                sshConnectionService,
                ApiOpenSshConfigImpl(),
                promptHandler,
                connectionContext.connectionInfo,
                request.agentVersion,
                parseAgentHandshakeVersionProvider(request.agentVersion),
            )

            return AgentDeploySuccess {
                listenOn = details.rpcListenOn.presentableAddress
                // A missing auth token is sent as an empty string rather than null.
                authToken = details.authToken ?: ""
            }
        } catch (e: Throwable) {
            // Cancellation of the calling coroutine is rethrown before anything is reported, so a
            // cancelled request never becomes an error response.
            currentCoroutineContext().ensureActive()

            // The exception message takes priority. A DeployAgentFailed without a message is
            // formatted from its exit code and SSH errors, and any other message-less throwable
            // gives null, which becomes "Unknown error" below.
            val errorMessage = e.message ?: e.deployErrorToString()
            LOG.error("Failed to deploy agent: $errorMessage", e)
            return AgentDeployError {
                error = errorMessage ?: "Unknown error"
            }
        }
    }

    private fun Throwable.deployErrorToString(): String? {
        return when (this) {
            is DeployAgentFailed -> "exitCode = $exitCode, sshErrors = [${sshErrors.joinToString()}]"
            else -> null
        }
    }

    // Trims the requested agent version and turns a blank result into null, so " 1.2 " gives "1.2"
    // and " " gives null; the other two constructor values are fixed.
    private fun parseAgentHandshakeVersionProvider(agentVersion: String): AgentHandshakeVersionProvider {
        val version = AgentHandshakeVersionNumber(
            0,
            DAEMON_REMDEV_AGENT_NETWORK_API_DATE,
            agentVersion.trim().takeIf(String::isNotEmpty)
        )
        // The same version object is passed as both provider arguments.
        return AgentHandshakeVersionProvider(version, version)
    }
}
