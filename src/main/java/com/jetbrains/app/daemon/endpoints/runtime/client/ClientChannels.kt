package com.jetbrains.app.daemon.endpoints.runtime.client

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * The typed channels of one client WebSocket session: decoded messages from the other side, and
 * messages to send, when the endpoint has an outgoing side.
 */
class ClientChannels<I, O>(val incoming: ReceiveChannel<I>, private val outgoingOrNull: SendChannel<O>?) {
  val outgoing: SendChannel<O>
    get() = outgoingOrNull ?: error("The endpoint has no outgoing channel")
}
