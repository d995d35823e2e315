/*
 * Handles one connection state per call and leaves repetition, delays and error logging to
 * retryForever: while connected it keeps checking that the agent responds, and while disconnected
 * it keeps redeploying the transport.
 */
package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionState
import com.jetbrains.app.logger.error
import com.jetbrains.libraries.ex.coroutines.retryForever

/**
 * Reacts to a connection state change: redeploys the transport while disconnected
 * and keeps pinging the agent while connected.
 */
internal class MaintainAgentConnection(
  private val manager: DefaultAgentTransportManager,
) : suspend (AgentConnectionState) -> Unit {
  override suspend fun invoke(state: AgentConnectionState) {
    when (state) {
      is AgentConnectionState.Connected -> {
        try {
          retryForever(
            { AgentClientConsts.pingDelay },
            { error(manager.agentLogger, it) },
          ) {
            manager.checkResponding()
          }
        } catch (e: Throwable) {
          // Any throwable from the ping loop, cancellation included, closes the state's HTTP
          // client before it is rethrown to the caller.
          state.apiHttpClient.close()
          throw e
        }
      }

      AgentConnectionState.Disconnected -> {
        retryForever(
          delayTransform = manager::launchRetryDelay,
          onException = { error(manager.agentLogger, "Agent deployment failed", it) },
        ) {
          manager.deployTransport()
        }
      }

      AgentConnectionState.Closed -> error("Shouldn't happen")
    }
  }
}
