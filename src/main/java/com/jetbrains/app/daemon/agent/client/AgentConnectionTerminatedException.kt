package com.jetbrains.app.daemon.agent.client

/**
 * Thrown when agent connection has been terminated.
 */
class AgentConnectionTerminatedException : Exception("Agent connection terminated")
