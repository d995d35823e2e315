/*
 * Provides client-side WebSocket helpers that open a connection to a daemon endpoint and hand the
 * caller typed receive and/or send channels, with messages converted by a Serializers pair. Each
 * direction has a single-attempt form that calls tryWebsocket with flags saying which channels are
 * used, and a retrying form that wraps that attempt in retryClientWebSocket. The retry loop asks
 * isRetryableWebSocketFailure whether an exception is a connection loss, a retryable close or a
 * ping timeout, and otherwise rethrows. The caller's onRetry is the only wait between attempts.
 */
package com.jetbrains.app.daemon.endpoints.runtime.client

import com.jetbrains.app.daemon.endpoints.runtime.shared.IncomingChannelClosed
import com.jetbrains.app.daemon.endpoints.runtime.shared.Serializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.withIncoming
import com.jetbrains.app.daemon.shared.isConnectionError
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.trace
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.CloseReason
import java.io.IOException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

internal val LOG = Logger.tag("daemon-client-ws")

/**
 * Opens an incoming WebSocket connection to [endpoint] and invokes [block] with a
 * [ReceiveChannel]. Incoming messages are deserialized using [serializers].
 *
 * [onRetry] defines the waiting policy between reconnects. If it throws, the error propagates
 * so callers can stop retrying deliberately.
 *
 */
suspend fun <I : Any> HttpClient.clientWebSocketIn(
    endpoint: String,
    serializers: Serializers<I, *>,
    onRetry: suspend () -> Unit,
    block: suspend ReceiveChannel<I>.() -> Unit
) = retryClientWebSocket(endpoint = endpoint, onRetry = onRetry) {
    // Calls the single-attempt overload below, so each retry opens a fresh connection and runs
    // block again from the start.
    clientWebSocketIn(endpoint, serializers, block)
}

/**
 * Opens an incoming WebSocket connection to [endpoint] and invokes [block] with a
 * [ReceiveChannel]. Incoming messages are deserialized using [serializers].
 */
suspend fun <I : Any> HttpClient.clientWebSocketIn(
    endpoint: String,
    serializers: Serializers<I, *>,
    block: suspend ReceiveChannel<I>.() -> Unit,
) = tryWebsocket(endpoint, hasIncoming = true, hasOutgoing = false, serializers) {
    block(it.incoming)
}

/**
 * Opens an outgoing WebSocket connection to [endpoint] and invokes [block] with a
 * [SendChannel]. Outgoing messages are serialized using [serializers].
 *
 * [onRetry] defines the waiting policy between reconnects. If it throws, the error propagates
 * so callers can stop retrying deliberately.
 *
 */
suspend fun <O : Any> HttpClient.clientWebSocketOut(
    endpoint: String,
    serializers: Serializers<*, O>,
    onRetry: suspend () -> Unit,
    block: suspend SendChannel<O>.() -> Unit
) = retryClientWebSocket(endpoint = endpoint, onRetry = onRetry) {
    clientWebSocketOut(endpoint, serializers, block)
}

/**
 * Opens an outgoing WebSocket connection to [endpoint] and invokes [block] with a
 * [SendChannel]. Outgoing messages are serialized using [serializers].
 */
suspend fun <O : Any> HttpClient.clientWebSocketOut(
    endpoint: String,
    serializers: Serializers<*, O>,
    block: suspend SendChannel<O>.() -> Unit,
) = tryWebsocket(endpoint, hasIncoming = false, hasOutgoing = true, serializers.withIncoming(UnknownMessage.serializer())) {
    // This overload has no incoming type, so withIncoming supplies UnknownMessage as the incoming
    // deserializer to fit tryWebsocket's Serializers<I, O> parameter while hasIncoming stays
    // false.
    block(it.outgoing)
}

/**
 * Opens a bidirectional WebSocket connection to [endpoint] and invokes [block] with
 * [ReceiveChannel]/[SendChannel] instances.
 * Incoming messages are deserialized using the deserializers within [serializers], and outgoing messages
 * are serialized using the serializers within [serializers].
 *
 * [onRetry] defines the waiting policy between reconnects. If it throws, the error propagates
 * so callers can stop retrying deliberately.
 *
 */
suspend fun <I : Any, O : Any> HttpClient.clientWebSocketInOut(
    endpoint: String,
    serializers: Serializers<I, O>,
    onRetry: suspend () -> Unit,
    block: suspend ReceiveChannel<I>.(SendChannel<O>) -> Unit
) = retryClientWebSocket(endpoint = endpoint, onRetry = onRetry) {
    clientWebSocketInOut(endpoint, serializers, block)
}

/**
 * Opens a bidirectional WebSocket connection to [endpoint] and invokes [block] with
 * [ReceiveChannel]/[SendChannel] instances.
 * Incoming messages are deserialized using the deserializers within [serializers], and outgoing messages
 * are serialized using the serializers within [serializers].
 */
suspend fun <I : Any, O : Any> HttpClient.clientWebSocketInOut(
    endpoint: String,
    serializers: Serializers<I, O>,
    block: suspend ReceiveChannel<I>.(SendChannel<O>) -> Unit,
) = tryWebsocket(endpoint, hasIncoming = true, hasOutgoing = true, serializers) {
    // The receive channel becomes the receiver of block and the send channel its argument.
    block(it.incoming, it.outgoing)
}

/**
 * Runs [block] until it completes normally, reconnecting on retryable failures.
 *
 * [onRetry] defines the waiting policy between reconnects. Errors it throws are not suppressed
 * or rewrapped; non-retryable failures of [block] are rethrown.
 */
private suspend fun retryClientWebSocket(endpoint: String, onRetry: suspend () -> Unit, block: suspend () -> Unit) {
    while (true) {
        try {
            block()
            // A normal return of block ends the loop; only thrown exceptions lead to another
            // attempt.
            return
        }
        catch (e: Throwable) {
            // Rethrows CancellationException if this coroutine was cancelled, so cancellation is
            // never mistaken for a failed connection and retried.
            currentCoroutineContext().ensureActive()
            LOG.trace("$endpoint request failed", e)
            if (!e.isRetryableWebSocketFailure()) {
                throw e
            }
            LOG.trace("$endpoint will retry after the daemon is online")
            // Adds no delay of its own, and an exception thrown here propagates out of the loop
            // and ends retrying.
            onRetry()
            LOG.debug("$endpoint retrying websocket connection...", e)
        }
    }
}

internal fun Throwable.isRetryableWebSocketFailure(): Boolean {
    // Because && binds tighter than ||, any connection error is retryable, while
    // IncomingChannelClosed is retryable only when its close reason maps to a retryable known
    // code; a null reason is not.
    if (isConnectionError() || this is IncomingChannelClosed && isRetryableWebSocketCloseReason(reason?.knownReason)) {
        return true
    }

    // Any other exception is retryable only as an IOException whose message is exactly "Ping
    // timeout"; for example, an IOException with any other message is rethrown by
    // retryClientWebSocket.
    return this is IOException && message == "Ping timeout"
}

/**
 * A null code, from a missing reason or an unrecognized numeric code, makes every comparison
 * false, so such a close is not retried.
 */
private fun isRetryableWebSocketCloseReason(reasonCode: CloseReason.Codes?): Boolean =
    reasonCode?.code == 1006.toShort() ||
        reasonCode == CloseReason.Codes.GOING_AWAY ||
        reasonCode == CloseReason.Codes.SERVICE_RESTART ||
        reasonCode == CloseReason.Codes.TRY_AGAIN_LATER

private suspend fun <I : Any, O : Any> HttpClient.tryWebsocket(
    endpoint: String,
    hasIncoming: Boolean,
    hasOutgoing: Boolean,
    serializers: Serializers<I, O>,
    block: suspend (ClientChannels<I, O>) -> Unit
) = webSocket(endpoint) {
    // coroutineScope makes the webSocket session wait for any coroutines started in the body, and
    // cancels the rest if one fails, before the connection is closed.
    coroutineScope {
        // The session is passed explicitly as this@webSocket because inside coroutineScope the
        // receiver is the new scope, not the session.
        tryWebsocketBody(hasIncoming, endpoint, hasOutgoing, this@webSocket, serializers, block)
    }
}
