/*
 * Runs one client websocket session by linking it to a caller-supplied handler through typed
 * channels. A reader coroutine fills the incoming channel from the session, an optional coroutine
 * serves the outgoing channel, and the handler runs in its own scope between them. Failures travel
 * both ways: a reader error cancels the handler's Job, and a handler error cancels both channels
 * and the reader.
 */
package com.jetbrains.app.daemon.endpoints.runtime.client

import com.jetbrains.app.daemon.endpoints.runtime.shared.Serializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.processIncoming
import com.jetbrains.app.logger.trace

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal suspend fun <In : Any, Out : Any> CoroutineScope.tryWebsocketBody(
  hasIncoming: Boolean,
  endpoint: String,
  hasOutgoing: Boolean,
  session: DefaultClientWebSocketSession,
  serializers: Serializers<In, Out>,
  block: suspend (ClientChannels<In, Out>) -> Unit,
) = RunWebSocketSession(hasIncoming, endpoint, hasOutgoing, session, serializers, block).invoke(this)

internal class RunWebSocketSession<In : Any, Out : Any>(
  private val hasIncoming: Boolean,
  private val endpoint: String,
  private val hasOutgoing: Boolean,
  private val session: DefaultClientWebSocketSession,
  private val serializers: Serializers<In, Out>,
  private val block: suspend (ClientChannels<In, Out>) -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The reader awaits this before cancelling the handler, so a reader failure is only passed on
    // once the handler's Job has been supplied.
    val handlerJob = CompletableDeferred<Job>()
    // Without incoming traffic a conflated channel is enough, since it keeps only the latest
    // element.
    val incoming = Channel<In>(if (hasIncoming) Channel.BUFFERED else Channel.CONFLATED)
    val incomingJob = scope.launch(CoroutineName("$endpoint incoming")) {
      try {
        session.processIncoming<In>(serializers, incoming)
        trace(LOG, "$endpoint incoming done")
        incoming.close()
      }
      catch (t: Throwable) {
        // Cancels rather than closes, so the handler's receive fails with the cause instead of
        // seeing a normal end.
        incoming.cancel(t as? CancellationException ?: CancellationException(t.toString()).also { it.initCause(t) })
        // If the reader itself was cancelled, this throws here and the handler is left alone.
        currentCoroutineContext().ensureActive()
        val msg = "$endpoint incoming exception"
        trace(LOG, msg, t)
        when (t) {
          !is CancellationException -> handlerJob.await().cancel(msg, t)
          else -> handlerJob.await().cancel(t)
        }
        throw t
      }
    }
    val outgoing = if (hasOutgoing) Channel<Out>(Channel.BUFFERED) else null
    outgoing?.let {
      scope.launch(CoroutineName("$endpoint outgoing"), block = SendOutgoingFrames(it, serializers, session, endpoint))
    }
    try {
      // Returns only after the handler and everything it launched have finished.
      coroutineScope(RunWebSocketHandler(handlerJob, block, incoming, outgoing))
      outgoing?.close()
      // Nothing consumes incoming any more, so the reader is stopped.
      incomingJob.cancel("$endpoint handler completed")
    }
    catch (t: Throwable) {
      // Cancel drops buffered outgoing messages, whereas the normal path closes the channel.
      outgoing?.cancel(t as? CancellationException ?: CancellationException(t.toString()).also { it.initCause(t) })
      incomingJob.cancel("$endpoint handler exception", t)
      throw t
    }
  }
}
