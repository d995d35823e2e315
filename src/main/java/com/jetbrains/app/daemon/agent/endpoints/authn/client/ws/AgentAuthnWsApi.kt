package com.jetbrains.app.daemon.agent.endpoints.authn.client.ws

import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.AgentCredentials
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.TokenRefreshRequest
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import com.jetbrains.app.daemon.agent.client.AgentClient

/**
 * Client interface for interacting with AgentAuthn service.
 */
interface AgentAuthnWsApi {
  /**
   * Opens a WebSocket session for credentials and hands the incoming token refresh requests
   * and the outgoing credentials channel to [block].
   */
  suspend fun credentials(block: suspend (incoming: ReceiveChannel<TokenRefreshRequest>, outgoing: SendChannel<AgentCredentials>) -> Unit)
}

/**
 * Obtains client for interacting with AgentAuthn service.
 */
fun AgentClient.agentAuthnWsApi(): AgentAuthnWsApi {
  return AgentAuthnWsApiImpl(this)
}
