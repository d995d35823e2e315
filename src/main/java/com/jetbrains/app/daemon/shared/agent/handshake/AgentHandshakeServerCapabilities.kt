/*
 * Serializable holder of the concurrent-connections capability used in the agent handshake.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

import kotlinx.serialization.Serializable

@Serializable
data class AgentHandshakeServerCapabilities(
    val concurrentConnectionsCapability: AgentHandshakeConcurrentConnectionsCapability,
)
