package com.jetbrains.app.daemon.shared.agent.handshake

/**
 * Thrown when the agent handshake fails.
 */
class AgentHandshakeException(
    override val message: String,
    override val cause: Throwable? = null,
) : Exception(message, cause)
