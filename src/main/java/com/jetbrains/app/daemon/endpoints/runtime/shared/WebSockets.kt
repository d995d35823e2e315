package com.jetbrains.app.daemon.endpoints.runtime.shared

import io.ktor.websocket.CloseReason
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.SendChannel

/** The peer closed the WebSocket with another than a normal close [reason]. */
class IncomingChannelClosed(val reason: CloseReason?) : Exception("Incoming channel closed: $reason")

/**
 * Decodes each text frame of this session with [Serializers.incoming] into [incoming]. Returns when
 * the peer closed normally, else throws [IncomingChannelClosed].
 */
suspend fun <I : Any> DefaultWebSocketSession.processIncoming(serializers: Serializers<I, *>, incoming: SendChannel<I>) {
    val deserializer = serializers.incoming ?: error("No incoming serializer")
    for (frame in this.incoming) {
        if (frame is Frame.Text) {
            incoming.send(apiJson.decodeFromString(deserializer, frame.readText()))
        }
    }
    val reason = closeReason.await()
    if (reason?.knownReason != CloseReason.Codes.NORMAL) {
        throw IncomingChannelClosed(reason)
    }
}
