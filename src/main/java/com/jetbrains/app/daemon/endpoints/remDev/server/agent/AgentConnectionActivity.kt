/*
 * Declares one suspending hook that receives an agent client with its SSH connection details.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server.agent

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.openssh.ConnectionInfo

// Activity run against a connected agent
interface AgentConnectionActivity {
    suspend fun runActivity(agentClient: AgentClient, connectionInfo: ConnectionInfo)
}
