package com.jetbrains.app.daemon.agent.client

/**
 * Deploys the agent and returns the details needed to connect to it.
 */
interface AgentDeployer {
    suspend fun deployAgent(): AgentConnectionDetails
}
