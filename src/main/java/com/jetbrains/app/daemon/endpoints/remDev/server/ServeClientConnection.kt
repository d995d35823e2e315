/*
 * Serves one client connection. A launched coroutine forwards the session's non-null backend
 * statuses to the client as status reports, join links or a disconnect. Meanwhile, the calling
 * coroutine reads client messages until the incoming channel closes, then cancels that coroutine.
 * Only LaunchBackend messages trigger an action.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonToClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.StatusEvent
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

private val LOG = Logger.tag("DaemonRemDevWsApiServerImpl")

internal class ServeClientConnection(
  private val incoming: ReceiveChannel<ClientToDaemonMessage>,
  private val clientSessionId: String,
  private val session: RemDevSession,
  private val outgoing: SendChannel<DaemonToClientMessage>,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {

    // Runs concurrently with the read loop below and shares its scope.
    val statusJob = scope.launch {

      // A null link means the backend is unreachable, so it becomes a Disconnect message; any
      // other value is sent as a JoinLink.
      val linkSender = DistinctValuesProcessor { link: String? ->
        if (link == null) {
          info(LOG, "[$clientSessionId] Reporting disconnect")
          outgoing.send(DaemonToClientMessage.Disconnect)
        }
        else {
          info(LOG, "[$clientSessionId] Reporting join link: $link")
          outgoing.send(DaemonToClientMessage.JoinLink(link))
        }
      }

      val statusSender = DistinctValuesProcessor { status: StatusEvent ->
        info(LOG, "[$clientSessionId] Reporting status event: $status")
        outgoing.send(DaemonToClientMessage.StatusReport(status))
      }

      // transformLatest cancels the transform still running for the previous status whenever a new
      // status arrives.
      session.backendStatus
        .filterNotNull()
        .transformLatest(DelayNotRunningStatus())
        .collect(BackendStatusCollector(statusSender, session, linkSender))
    }

    // The loop ends only once the incoming channel is closed.
    for (message in incoming) {
      when (message) {
        ClientToDaemonMessage.LaunchBackend -> {
          info(LOG, "[$clientSessionId] Received request to relaunch backend")

          // Launched separately so that a slow backend launch does not block reading further
          // messages; cancelling statusJob does not stop it.
          scope.launch { session.launchBackend() }
        }
        else -> {}
      }
    }
    // The client is gone: stop reporting, so that the session can expire
    statusJob.cancel()
  }
}
