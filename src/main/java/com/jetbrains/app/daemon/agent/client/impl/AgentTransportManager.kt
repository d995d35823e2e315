package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionState

import kotlinx.coroutines.flow.StateFlow

/**
 * Manages the client-side connection for one agent and publishes its latest observed state.
 */
public interface AgentTransportManager : AutoCloseable {
    public val state: StateFlow<AgentConnectionState>

    public suspend fun awaitConnectedTransport(): AgentConnectionState.Connected

    /**
     * Checks whether the agent is responding.
     */
    public suspend fun checkResponding()
}
