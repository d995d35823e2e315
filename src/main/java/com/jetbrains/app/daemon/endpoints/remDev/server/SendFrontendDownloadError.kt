/*
 * Acts as a flow error handler that reports a failure as a FrontendDownloadError event, tagged
 * with the build number, on the outgoing channel instead of emitting it to the collector.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.InternalFrontendDownloadEvent
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadEvent

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

internal class SendFrontendDownloadError(
  private val buildNumber: String,
  private val outgoing: SendChannel<InternalFrontendDownloadEvent>,
) : suspend (FlowCollector<FrontendDownloadEvent>, Throwable) -> Unit {

  override suspend fun invoke(collector: FlowCollector<FrontendDownloadEvent>, t: Throwable) {
    // A cancelled coroutine throws here, so cancellation is never reported as a download error.
    currentCoroutineContext().ensureActive()
    val error = InternalFrontendDownloadEvent.FrontendDownloadError(
      buildNumber = buildNumber,
      error = t.toFrontendDownloadError()
    )
    // Suspends while the channel has no room.
    outgoing.send(error)
  }
}
