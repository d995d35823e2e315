/*
 * Implements the credentials session by opening a WebSocket through the agent client on the
 * credentials endpoint and giving the caller's block a typed channel pair: token refresh requests
 * come in, agent credentials go out.
 */
package com.jetbrains.app.daemon.agent.endpoints.authn.client.ws

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.AgentCredentials
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.TokenRefreshRequest
import com.jetbrains.app.daemon.endpoints.runtime.client.clientWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

class AgentAuthnWsApiImpl(private val client: AgentClient) : AgentAuthnWsApi {
  override suspend fun credentials(block: suspend (incoming: ReceiveChannel<TokenRefreshRequest>, outgoing: SendChannel<AgentCredentials>) -> Unit) {
    val endpoint = "/authn/credentials"
    // The serializer order matches the block's channel types: token refresh requests for incoming,
    // agent credentials for outgoing.
    val serializers = InOutSerializers(TokenRefreshRequest.serializer(), AgentCredentials.serializer())
    // The block runs within the session that executeWebSocket provides, using the channels
    // clientWebSocketInOut builds for the endpoint.
    client.executeWebSocket { wsClient ->
      wsClient.clientWebSocketInOut(endpoint, serializers, block)
    }
  }
}
