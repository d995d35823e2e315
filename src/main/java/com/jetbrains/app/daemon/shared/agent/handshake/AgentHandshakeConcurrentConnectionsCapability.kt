/*
 * Serializable record pairing a list of concurrent connections with a flag saying whether they are
 * supported.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

import kotlinx.serialization.Serializable

@Serializable
data class AgentHandshakeConcurrentConnectionsCapability(
    val concurrentConnections: List<AgentHandshakeConcurrentConnection>,
    val concurrentConnectionsSupport: Boolean,
)
