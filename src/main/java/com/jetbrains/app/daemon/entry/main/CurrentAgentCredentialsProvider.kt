/*
 * Wraps the current agent credentials lookup as a suspend function object, passing the stored
 * rhizomeContext on every call. It returns null whenever that lookup does.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.AgentCredentials
import kotlin.coroutines.CoroutineContext

internal class CurrentAgentCredentialsProvider(
    private val rhizomeContext: CoroutineContext,
) : suspend () -> AgentCredentials? {
    override suspend fun invoke(): AgentCredentials? {
        return currentAgentCredentials(rhizomeContext)
    }
}
