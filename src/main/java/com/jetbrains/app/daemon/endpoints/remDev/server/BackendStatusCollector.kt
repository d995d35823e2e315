/*
 * Maps each backend status from a flow to a status event and an optional join link, passing both
 * to their processors in that order.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.StatusEvent

import kotlinx.coroutines.flow.FlowCollector

/** Passes the status and the join link of each backend status to the given processors */
internal class BackendStatusCollector(private val statusSender: DistinctValuesProcessor<StatusEvent>,
                                      private val session: RemDevSession,
                                      private val linkSender: DistinctValuesProcessor<String?>)
    : FlowCollector<BackendStatus> {

    override suspend fun emit(value: BackendStatus) {
        // Only NotRunning reports a problem, naming the session's environment; every other status
        // maps to NoProblem.
        val status = if (value is BackendStatus.NotRunning) {
            StatusEvent.BackendNotRunning(session.environmentName)
        } else {
            StatusEvent.NoProblem
        }
        statusSender.process(status)
        val link = (value as? BackendStatus.Running)?.clientJoinLink
        // Running without a link sends nothing, while NotRunning sends null to clear the link.
        if (link != null || value is BackendStatus.NotRunning) {
            linkSender.process(link)
        }
    }
}
