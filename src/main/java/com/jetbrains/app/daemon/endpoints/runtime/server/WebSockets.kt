package com.jetbrains.app.daemon.endpoints.runtime.server

import com.jetbrains.app.daemon.endpoints.runtime.shared.Serializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.apiJson
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

private val LOG = Logger.tag("server-ws")

/** A WebSocket at [path] whose [handler] sends messages; the client sends none. */
fun <O : Any> Route.serverWebSocketOut(
    path: String,
    serializers: Serializers<*, O>,
    handler: suspend (call: ApplicationCall, outgoing: SendChannel<O>) -> Unit,
) = serverWebSocket(path, serializers.incoming, serializers.outgoing) { call, _, outgoing -> handler(call, outgoing) }

/** A WebSocket at [path] whose [handler] receives and sends messages. */
fun <I : Any, O : Any> Route.serverWebSocketInOut(
    path: String,
    serializers: Serializers<I, O>,
    handler: suspend (call: ApplicationCall, incoming: ReceiveChannel<I>, outgoing: SendChannel<O>) -> Unit,
) = serverWebSocket(path, serializers.incoming, serializers.outgoing, handler)

/**
 * Runs [handler] for each session: the client's text frames are decoded into its incoming channel,
 * its outgoing messages are sent as text frames. When the handler returns, the queued messages are
 * sent and the socket closes normally; a bad request closes it with VIOLATED_POLICY, another failure
 * with INTERNAL_ERROR, and a stopping server with GOING_AWAY. When the client goes, the handler is
 * cancelled.
 */
private fun <I : Any, O : Any> Route.serverWebSocket(
    path: String,
    incomingSerializer: KSerializer<out I>?,
    outgoingSerializer: KSerializer<in O>?,
    handler: suspend (call: ApplicationCall, incoming: ReceiveChannel<I>, outgoing: SendChannel<O>) -> Unit,
) {
    webSocket(path) {
        val session = this
        val received = Channel<I>(Channel.BUFFERED)
        val toSend = Channel<O>(Channel.BUFFERED)
        var clientGone = false
        val closeReason = try {
            coroutineScope {
                val writer = launch {
                    for (message in toSend) {
                        session.send(Frame.Text(apiJson.encodeToString(outgoingSerializer ?: error("No outgoing serializer"), message)))
                    }
                }
                val reader = launch {
                    try {
                        for (frame in session.incoming) {
                            if (frame is Frame.Text && incomingSerializer != null) {
                                received.send(apiJson.decodeFromString(incomingSerializer, frame.readText()))
                            }
                        }
                    } finally {
                        received.close()
                    }
                    clientGone = true
                    this@coroutineScope.cancel("$path: the client closed the socket")
                }
                handler(call, received, toSend)
                toSend.close()
                writer.join()
                reader.cancel()
                CloseReason(CloseReason.Codes.NORMAL, "")
            }
        } catch (e: BadRequestException) {
            CloseReason(CloseReason.Codes.VIOLATED_POLICY, e.message ?: "")
        } catch (e: CancellationException) {
            if (!clientGone) {
                withContext(NonCancellable) {
                    runCatching { close(CloseReason(CloseReason.Codes.GOING_AWAY, "The daemon is stopping")) }
                }
            }
            throw e
        } catch (e: Throwable) {
            LOG.warn("$path failed", e)
            CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: e.toString())
        }
        close(closeReason)
    }
}
