/*
 * Runs one exchange on the agent's update tool WebSocket as a function of its two channels. It
 * sends the request, reads responses until the final one, and stores that result in the shared
 * AtomicReference for the caller to read after invoke returns.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.UpdateToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationResponse

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

// Sends the request on the agent's updateTool WebSocket and keeps its final result, passing on the states before it.
internal class UpdateToolExchange(
    private val request: UpdateToolRequest,
    private val result: AtomicReference<PrepareAndLaunchIdeWorkflow.AgentToolOperationResult?>,
    private val workflow: PrepareAndLaunchIdeWorkflow,
) : suspend (ReceiveChannel<ToolOperationResponse>, SendChannel<UpdateToolRequest>) -> Unit {
    override suspend fun invoke(incoming: ReceiveChannel<ToolOperationResponse>, outgoing: SendChannel<UpdateToolRequest>) {
        outgoing.send(request)
        // The workflow's member extension is reached through with(workflow); the reference is set
        // only when awaiting succeeds, so a thrown error leaves it unchanged.
        result.set(with(workflow) { incoming.awaitFinalToolOperation() })
    }
}
