/*
 * Wraps one agent connection activity, with its agent client and connection info, as a suspend
 * function of a coroutine scope, so a caller that only supplies a scope can start it later.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.endpoints.remDev.server.agent.AgentConnectionActivity
import com.jetbrains.app.daemon.openssh.ConnectionInfo

import kotlinx.coroutines.CoroutineScope

// Runs one connection activity for a newly created agent client.
internal class RunAgentActivity(
    private val activity: AgentConnectionActivity,
    private val agentClient: AgentClient,
    private val connectionInfo: ConnectionInfo,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Delegates to the runAgentActivity extension on whichever scope the caller passes in.
        scope.runAgentActivity(activity, agentClient, connectionInfo)
    }
}
