/*
 * Tracks a remote development backend for one session and builds the link a frontend uses to join
 * it. Nothing happens until bindChannel supplies a channel id. After that, initialize streams tool
 * statuses from the agent over a websocket into backendStatus, and launchBackend asks the agent to
 * start the tool on that channel. For a running backend, its join link is rewritten to carry the
 * environment name and the local SOCKS proxy port. The session ends once nobody has observed
 * backendStatus for SESSION_EXPIRATION_TIME.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.client.AgentConnectionDetails
import com.jetbrains.app.daemon.agent.endpoints.system.client.agentSystemApi
import com.jetbrains.app.daemon.agent.endpoints.system.client.ws.agentSystemWsApi
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolStatus
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn

import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private val LOG = Logger.tag("RemDevSessionImpl")

class RemDevSessionImpl(
    override val id: String,
    private val agentClient: AgentClient,
    override val environmentName: String
) : RemDevSession {
    // Completes only once, so the first bound channel id wins and later ones are ignored. Both the
    // status job and launchBackend suspend on it.
    private val channelIdDeferred = CompletableDeferred<String>()

    // Null means no agent connection yet, or that the last one has ended.
    override val backendStatus: MutableStateFlow<BackendStatus?> = MutableStateFlow(null)

    override fun bindChannel(channelId: String) {
        LOG.info("[$id] Binding channelId: $channelId")
        channelIdDeferred.complete(channelId)
    }

    // The watcher's completion handler also runs if the scope is cancelled, so onCompletion fires
    // on both expiry and scope shutdown.
    fun initialize(scope: CoroutineScope, onCompletion: () -> Unit) {
        val agentJob = scope.launch {
            val channelId = channelIdDeferred.await()
            LOG.info("[$id] Starting join link tracking for channelId: $channelId")
            agentClient.agentSystemWsApi().getToolStatus(channelId) { incoming ->
                try {
                    LOG.info("[$id] Agent connected")
                    for (status in incoming) {
                        LOG.info("[$id] Received backend status: $status")
                        // A Running status with no link, or whose link cannot be built, becomes
                        // Running(null).
                        backendStatus.value = when (status) {
                            ToolStatus.NotRunning -> BackendStatus.NotRunning

                            is ToolStatus.Running ->
                                BackendStatus.Running(
                                    status.link?.let {
                                        createFrontendJoinLink(
                                            it,
                                            AgentClient.getConnectionDetails()
                                        )
                                    }
                                )
                        }
                    }
                } finally {
                    LOG.info("[$id] Agent disconnected")
                    // Runs on normal end, on failure and on cancellation, so observers never keep
                    // a stale status.
                    backendStatus.value = null
                }
            }
        }

        // The session ends once the backend status has had no subscribers for SESSION_EXPIRATION_TIME
        scope.launch {
            // debounce passes a count only after it has stayed unchanged for the whole window, so
            // a count of 0 held that long ends the session. This includes the starting 0 if nobody
            // ever subscribes.
            backendStatus.subscriptionCount
                .debounce(SESSION_EXPIRATION_TIME)
                .first { it == 0 }
        }.invokeOnCompletion {
            agentJob.cancel()
            onCompletion()
        }
    }

    private fun getSocksPort(proxy: Proxy): Int? {
        if (proxy.type() == Proxy.Type.SOCKS) {
            // Returns null when the address is not an InetSocketAddress.
            return (proxy.address() as? InetSocketAddress)?.port
        }
        return null
    }

    internal fun createFrontendJoinLink(backendJoinLink: String, connectionDetails: AgentConnectionDetails): String? {
        val proxyPort = connectionDetails.proxy?.let { getSocksPort(it) }

        if (proxyPort == null) {
            LOG.warn("[$id] Cannot construct join link, proxy port isn't available (proxy: ${connectionDetails.proxy})")
            return null
        }

        val backendUri = URI(backendJoinLink)
        val frontendUri = URI(
            backendUri.getScheme(),
            backendUri.getUserInfo(),
            backendUri.getHost(),
            backendUri.getPort(),
            backendUri.getPath(),
            backendUri.getQuery(),
            listOfNotNull(
                backendUri.rawFragment,
                "remoteId=${environmentName.replace('&', '_')}",
                "pp=$proxyPort"
            ).joinToString("&")
        )
        return frontendUri.toString()
    }

    override suspend fun launchBackend() {
        // Suspends until bindChannel has been called.
        val channelId = channelIdDeferred.await()
        agentClient.agentSystemApi().launchTool(LaunchToolRequest {
            this.channelId = channelId
            this.launchArguments = listOf("serverMode")
        })
    }
}
