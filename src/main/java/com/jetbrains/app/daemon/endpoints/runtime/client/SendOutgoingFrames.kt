/*
 * Drains a channel of typed outgoing messages onto a client WebSocket session, encoding each with
 * the endpoint's outgoing serializer as one JSON text frame.
 */
package com.jetbrains.app.daemon.endpoints.runtime.client

import com.jetbrains.app.daemon.endpoints.runtime.shared.Serializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.apiJson
import com.jetbrains.app.logger.trace
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel

/** Sends each queued outgoing message as one text frame until the channel is closed. */
internal class SendOutgoingFrames<Out : Any>(
  private val outgoing: ReceiveChannel<Out>,
  private val serializers: Serializers<*, Out>,
  private val session: DefaultClientWebSocketSession,
  private val endpoint: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Fails before sending anything when the serializers have no outgoing side, as with an
    // InSerializers.
    val serializer = serializers.outgoing ?: error("$endpoint has no outgoing serializer")
    // Suspends between messages and ends only once the channel is closed and drained.
    for (message in outgoing) {
      session.send(Frame.Text(apiJson.encodeToString(serializer, message)))
    }
    trace(LOG, "$endpoint outgoing done")
  }
}
