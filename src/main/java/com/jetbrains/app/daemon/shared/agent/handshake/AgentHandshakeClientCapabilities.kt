package com.jetbrains.app.daemon.shared.agent.handshake

import kotlinx.serialization.Serializable

/**
 * Capabilities the client announces during the agent handshake. The optional
 * [dummy] field is only written to the wire when it is set.
 */
@Serializable
data class AgentHandshakeClientCapabilities(
    private val dummy: String? = null,
)
