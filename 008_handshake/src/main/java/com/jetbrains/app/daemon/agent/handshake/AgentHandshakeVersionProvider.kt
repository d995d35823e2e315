package com.jetbrains.app.daemon.agent.handshake

/**
 * Holds the version and the minimal version used during the handshake
 */
data class AgentHandshakeVersionProvider(
    val version: AgentHandshakeVersionNumber,
    val minimalVersion: AgentHandshakeVersionNumber
)
