/*
 * Turns collected prompt events into auth requests sent on an outgoing response channel, one
 * request per event, in the order the events are emitted.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class PrepareAndLaunchIdeEventCollector(
    private val outgoing: SendChannel<RemDevPrepareAndLaunchIdeResponse>,
) : FlowCollector<PromptEvent> {
    override suspend fun emit(value: PromptEvent) {
        // send suspends until the channel accepts the value, so a slow receiver also slows the
        // upstream flow; it throws if the channel is already closed.
        outgoing.send(
            RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchAuthRequest(value.toRemDev())
        )
    }
}
