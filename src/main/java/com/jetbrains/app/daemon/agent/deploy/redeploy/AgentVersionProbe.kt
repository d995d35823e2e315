/*
 * Checks whether an agent already running on a remote host can be kept or must be redeployed.
 * probe opens a connection through the injected connector and sends the auth token when there is
 * one. It then runs the client side of the handshake with decisions that always say yes, and maps
 * the handshake outcome to an AgentVersionCheckResult. Any exception other than cancellation
 * becomes a Failure, so callers get a result instead of an exception.
 */
package com.jetbrains.app.daemon.agent.deploy.redeploy

import com.jetbrains.app.daemon.agent.deploy.DaemonConnectionDetails
import com.jetbrains.app.daemon.agent.deploy.DaemonListenOn
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeClientDecisions
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeProbeResult
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeProcedure
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeResult
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionProvider
import com.jetbrains.app.ssh.SshProcess

import java.util.concurrent.CancellationException

class AgentVersionProbe(
  private val connector: AgentRedeployProbeConnector,
) {
  suspend fun probe(
    process: SshProcess,
    details: DaemonConnectionDetails,
    versionProvider: AgentHandshakeVersionProvider,
  ): AgentVersionCheckResult {
    // Only TCP endpoints can be probed; any other kind of endpoint returns a Failure without
    // opening a connection.
    val tcpEndpoint = details.rpcListenOn as? DaemonListenOn.Tcp
                      ?: return AgentVersionCheckResult.Failure(
                        "Agent RPC endpoint probe supports only TCP endpoints, got ${details.rpcListenOn.presentableAddress}")
    return try {
      // use closes the connection on every exit path, including when the handshake throws.
      connector.open(process, tcpEndpoint).use { connection ->
        // The auth token, if any, is sent raw before the handshake starts
        details.authToken?.let { authToken ->
          connection.output.write(authToken.toByteArray(Charsets.UTF_8))
          // Flushing sends the token before the buffered writer created below starts writing
          // handshake data to the same stream.
          connection.output.flush()
        }
        AgentHandshakeProcedure(versionProvider).clientRedeployProbe(
          socketInput = connection.input.bufferedReader(),
          socketOutput = connection.output.bufferedWriter(),
          decisions = acceptRedeployDecisions,
          true,
        ).toRedeployProbeResult()
      }
    }
    catch (t: Exception) {
      // Cancellation is rethrown so that coroutine cancellation keeps propagating instead of being
      // reported as a Failure.
      if (t is CancellationException) throw t
      AgentVersionCheckResult.Failure(
        "Failed to probe existing Toolbox Agent at ${tcpEndpoint.presentableAddress}: ${t.message ?: t.javaClass.simpleName}", t)
    }
  }

  /**
   * Both questions are answered yes, so the probe never stops to ask, and a redeploy is accepted
   * whenever the handshake offers one.
   */
  private val acceptRedeployDecisions = object : AgentHandshakeClientDecisions {
    override suspend fun shouldKickUsersAndConnect(userIdentity: String): Boolean = true

    override suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?): Boolean = true
  }

  /**
   * A Compatible probe result maps directly; a Completed one is mapped through its inner handshake
   * result.
   */
  private fun AgentHandshakeProbeResult.toRedeployProbeResult(): AgentVersionCheckResult =
    when (this) {
      is AgentHandshakeProbeResult.Compatible -> AgentVersionCheckResult.Compatible
      is AgentHandshakeProbeResult.Completed -> result.toRedeployProbeResult()
    }

  private fun AgentHandshakeResult.toRedeployProbeResult(): AgentVersionCheckResult =
    when (this) {
      is AgentHandshakeResult.ClientFailure ->
        if (redeploy) {
          // A client failure with redeploy set becomes RedeployNeeded; without it, the mismatch is
          // reported as a Failure.
          AgentVersionCheckResult.RedeployNeeded
        }
        else {
          AgentVersionCheckResult.Failure("Existing Toolbox Agent is incompatible and did not accept redeploy")
        }

      is AgentHandshakeResult.Error -> AgentVersionCheckResult.Failure("Existing Toolbox Agent handshake failed: $errorMessage")
      AgentHandshakeResult.ServerWillUpdate -> AgentVersionCheckResult.Failure("Existing Toolbox Agent promised to update itself; deploy retry is not implemented")
      AgentHandshakeResult.UserCancelled -> AgentVersionCheckResult.Failure("Existing Toolbox Agent redeploy was cancelled")
      is AgentHandshakeResult.ServerFailure -> AgentVersionCheckResult.Failure("Existing Toolbox Agent rejected this client as too old")
      // A successful handshake means the running agent can be used as it is.
      AgentHandshakeResult.Success -> AgentVersionCheckResult.Compatible
    }
}
