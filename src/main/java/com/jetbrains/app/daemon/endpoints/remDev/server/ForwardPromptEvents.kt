package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

// Forwards SSH prompt events of the connection to the client as auth requests.
internal class ForwardPromptEvents(
    private val connection: DaemonRemDevWsApiServerImpl.Connection,
    private val outgoing: SendChannel<RemDevPrepareAndLaunchIdeResponse>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        connection.promptHandler.sshEvents.collect(PrepareAndLaunchIdeEventCollector(outgoing))
    }
}
