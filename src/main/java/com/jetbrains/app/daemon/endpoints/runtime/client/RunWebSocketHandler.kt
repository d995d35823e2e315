package com.jetbrains.app.daemon.endpoints.runtime.client

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.job

/** Runs the caller's block on the session's channels, first publishing its job so a failed reader can cancel it. */
internal class RunWebSocketHandler<In, Out>(
  private val handlerJob: CompletableDeferred<Job>,
  private val block: suspend (ClientChannels<In, Out>) -> Unit,
  private val incoming: ReceiveChannel<In>,
  private val outgoing: SendChannel<Out>?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    handlerJob.complete(scope.coroutineContext.job)
    block(ClientChannels(incoming, outgoing))
  }
}
