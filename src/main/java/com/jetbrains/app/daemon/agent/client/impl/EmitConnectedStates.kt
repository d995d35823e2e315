package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the given state flow and forwards connected states to the receiving collector.
 */
class EmitConnectedStates(
    private val flow: Flow<AgentConnectionState>,
) : suspend (FlowCollector<AgentConnectionState.Connected>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<AgentConnectionState.Connected>) {
        flow.collect(ConnectedStateForwarder(collector))
    }
}
