/*
 * Runs one exchange on the agent's side-install tool WebSocket as a function of its two channels.
 * The request goes out first, then incoming responses are read until a final result, which is
 * stored in the shared AtomicReference for the caller to read once invoke returns.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SideInstallToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationResponse

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

// Sends the request on the agent's sideInstallTool WebSocket and keeps its final result, passing on the states before it.
internal class SideInstallToolExchange(
    private val request: SideInstallToolRequest,
    private val result: AtomicReference<PrepareAndLaunchIdeWorkflow.AgentToolOperationResult?>,
    private val workflow: PrepareAndLaunchIdeWorkflow,
) : suspend (ReceiveChannel<ToolOperationResponse>, SendChannel<SideInstallToolRequest>) -> Unit {
    override suspend fun invoke(incoming: ReceiveChannel<ToolOperationResponse>, outgoing: SendChannel<SideInstallToolRequest>) {
        outgoing.send(request)
        // awaitFinalToolOperation is a member extension of the workflow, so with(workflow) brings
        // it into scope; if it throws, the reference is never set and keeps its earlier value.
        result.set(with(workflow) { incoming.awaitFinalToolOperation() })
    }
}
