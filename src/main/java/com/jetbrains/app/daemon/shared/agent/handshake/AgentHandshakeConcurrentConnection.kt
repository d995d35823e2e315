/*
 * Serializable record carrying the identity string of one concurrent connection.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

import kotlinx.serialization.Serializable

@Serializable
data class AgentHandshakeConcurrentConnection(
    val identity: String,
)
