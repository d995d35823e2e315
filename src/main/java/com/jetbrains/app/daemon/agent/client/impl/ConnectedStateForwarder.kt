/*
 * Adapts a downstream collector of connected states into a collector of all connection states, so
 * it can be handed to collect on a state flow.
 */
package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionState
import com.jetbrains.app.daemon.agent.client.AgentConnectionTerminatedException
import kotlinx.coroutines.flow.FlowCollector

// Forwards only connected states; fails once the connection is closed
internal class ConnectedStateForwarder(
    private val flowCollector: FlowCollector<AgentConnectionState.Connected>,
) : FlowCollector<AgentConnectionState> {
    override suspend fun emit(value: AgentConnectionState) {
        when (value) {
            is AgentConnectionState.Connected -> flowCollector.emit(value)
            AgentConnectionState.Disconnected -> {}
            // Throwing from emit aborts the upstream collect and ends the flow with this
            // exception.
            AgentConnectionState.Closed -> throw AgentConnectionTerminatedException()
        }
    }
}
