/*
 * Drains client requests from the incoming channel in a coroutine and hands each to the server,
 * together with the shared decision channel, the optional prompt handler and the original start
 * request.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

// Handles every message the client sends until the incoming channel is closed.
internal class ProcessIncomingMessages(
    private val incoming: ReceiveChannel<RemDevPrepareAndLaunchIdeRequest>,
    private val server: DaemonRemDevWsApiServerImpl,
    private val decisionChannel: Channel<RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeDecision>,
    private val promptHandler: WebSocketPromptHandler?,
    private val request: RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeStartRequest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends while the channel is empty and ends normally only once it is closed; each
        // server call returns before the next message is read.
        for (messageFromClient in incoming) {
            server.processIncomingMessage(messageFromClient, decisionChannel, promptHandler, request)
        }
    }
}
