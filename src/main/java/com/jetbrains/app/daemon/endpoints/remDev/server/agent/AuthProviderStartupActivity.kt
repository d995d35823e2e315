/*
 * Feeds credentials from a caller-supplied suspending provider over the agent's authentication
 * websocket channel. One set is pushed as soon as the channel opens, then the provider is asked
 * again for each incoming message, which serves only as a refresh signal; its content is never
 * read. A null result or a failed call skips that send without closing the session.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server.agent

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.endpoints.authn.client.ws.agentAuthnWsApi
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.AgentCredentials
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.consumeEach

private val LOG = Logger.tag("AuthProviderStartupActivity")

class AuthProviderStartupActivity(
    private val authCredentialsProvider: suspend () -> AgentCredentials?,
) : AgentConnectionActivity {
    override suspend fun runActivity(agentClient: AgentClient, connectionInfo: ConnectionInfo) {
        agentClient.agentAuthnWsApi().credentials { incoming, outgoing ->
            currentCredentialsOrNull()?.let { outgoing.send(it) }
            // Suspends until the incoming channel closes, so runActivity lasts as long as the
            // credentials session.
            incoming.consumeEach {
                currentCredentialsOrNull()?.let { outgoing.send(it) }
            }
        }
    }

    // A failed provider call is logged and yields null, so nothing is sent until the next refresh request.
    private suspend fun currentCredentialsOrNull(): AgentCredentials? =
        try {
            authCredentialsProvider()
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than logged.
            throw e
        } catch (t: Throwable) {
            LOG.warn("Failed to obtain agent credentials; will retry on the next refresh request", t)
            null
        }
}
