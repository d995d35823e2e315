package com.jetbrains.app.daemon.shared.agent.handshake

/**
 * Decisions the handshake client asks for when the agent reports a conflicting session.
 */
interface AgentHandshakeClientDecisions {
    /**
     * Returns `true` to kick the users already connected as [identity] and connect anyway.
     */
    suspend fun shouldKickUsersAndConnect(identity: String): Boolean

    /**
     * Returns `true` to close the running agent and redeploy it.
     */
    suspend fun shouldCloseAgentAndRedeploy(identity: String?): Boolean
}
