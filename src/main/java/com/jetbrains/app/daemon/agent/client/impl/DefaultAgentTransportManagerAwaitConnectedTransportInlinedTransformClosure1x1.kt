package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionState
import com.jetbrains.app.daemon.agent.client.AgentConnectionTerminatedException
import kotlinx.coroutines.flow.FlowCollector

// Forwards only connected states; fails once the connection is closed
internal class DefaultAgentTransportManagerAwaitConnectedTransportInlinedTransformClosure1x1<T>(
    private val flowCollector: FlowCollector<AgentConnectionState.Connected>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        when (val state = value as AgentConnectionState) {
            is AgentConnectionState.Connected -> flowCollector.emit(state)
            AgentConnectionState.Disconnected -> {}
            AgentConnectionState.Closed -> throw AgentConnectionTerminatedException()
        }
    }
}
