package com.jetbrains.app.daemon.agent.handshake

/**
 * Error raised during the agent handshake, optionally wrapping a [cause].
 */
internal class AgentHandshakeException(
    override val message: String,
    override val cause: Throwable? = null,
) : Exception(message, cause)
