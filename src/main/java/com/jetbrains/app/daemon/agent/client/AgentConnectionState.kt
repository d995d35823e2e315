package com.jetbrains.app.daemon.agent.client

import io.ktor.client.HttpClient

/**
 * Current agent connection state.
 */
sealed interface AgentConnectionState {
    /**
     * No transport or HTTP client is available.
     */
    data object Disconnected : AgentConnectionState

    /**
     * HTTP client is ready and bound to an active transport.
     */
    @ConsistentCopyVisibility
    data class Connected internal constructor(
        internal val apiHttpClient: HttpClient,
        internal val connectionDetails: AgentConnectionDetails,
    ) : AgentConnectionState

    /**
     * Terminal state once [AgentClient] is closed.
     */
    data object Closed : AgentConnectionState
}
