/*
 * Runs one agent connection activity against a client and its connection info. A terminated agent
 * connection counts as a normal end, and any other failure is logged under this file's tag rather
 * than rethrown.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.client.AgentConnectionTerminatedException
import com.jetbrains.app.daemon.endpoints.remDev.server.agent.AgentConnectionActivity
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

private val LOG = Logger.tag("DaemonAgentClientProvider")

private suspend fun CoroutineScope.runAgentActivity(
    activity: AgentConnectionActivity,
    client: AgentClient,
    info: ConnectionInfo,
) {
    try {
        activity.runActivity(client, info)
    } catch (e: AgentConnectionTerminatedException) {
        // A terminated agent connection ends the activity without an error
    } catch (e: Throwable) {
        // If the surrounding scope was cancelled, ensureActive throws its cancellation exception
        // here, so a cancelled activity propagates instead of being logged as a failed startup
        // activity.
        ensureActive()
        LOG.error("Agent startup activity ${activity::class.simpleName} failed", e)
    }
}
