/*
 * Opens client-side WebSocket sessions to the agent's system endpoints, with one method per
 * endpoint. Each method builds a request path and picks serializers for that endpoint's message
 * types. It then runs the caller's block inside a session from client.executeWebSocket, using
 * clientWebSocketInOut or clientWebSocketIn. Two-way endpoints give the block a channel for server
 * messages and a channel for client messages. Receive-only endpoints give just the incoming
 * channel. The class keeps no state of its own beyond the client, so the methods have no required
 * call order.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client.ws

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.LogArchiveChunk
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.PingMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.PongMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.Project
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SideInstallToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SystemConnectionClientMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SystemConnectionServerMessage
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationEvent
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolState
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolStatus
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.UpdateToolRequest
import com.jetbrains.app.daemon.endpoints.runtime.client.clientWebSocketIn
import com.jetbrains.app.daemon.endpoints.runtime.client.clientWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.InSerializers
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.builtins.ListSerializer

/**
 * Every method reaches the network only through this client's executeWebSocket. The endpoint and
 * serializers are captured by the lambda passed to it.
 */
internal class AgentSystemWsApiImpl(private val client: AgentClient) : AgentSystemWsApi {
    override suspend fun connection(block: suspend (ReceiveChannel<SystemConnectionServerMessage>, SendChannel<SystemConnectionClientMessage>) -> Unit) {
        val endpoint = "/system/connection"
        // InOutSerializers takes the incoming server type first and the outgoing client type
        // second. This matches the block's receive channel and send channel in that order.
        val serializers = InOutSerializers(SystemConnectionServerMessage.serializer(), SystemConnectionClientMessage.serializer())
        client.executeWebSocket { it.clientWebSocketInOut(endpoint, serializers, block) }
    }

    override suspend fun internalPingpong(block: suspend (ReceiveChannel<PongMessage>, SendChannel<PingMessage>) -> Unit) {
        val endpoint = "/system/internal/pingpong"
        val serializers = InOutSerializers(PongMessage.serializer(), PingMessage.serializer())
        client.executeWebSocket { it.clientWebSocketInOut(endpoint, serializers, block) }
    }

    override suspend fun sideInstallTool(block: suspend (ReceiveChannel<ToolOperationResponse>, SendChannel<SideInstallToolRequest>) -> Unit) {
        val endpoint = "/system/side-install-tool"
        val serializers = InOutSerializers(ToolOperationResponse.serializer(), SideInstallToolRequest.serializer())
        client.executeWebSocket { it.clientWebSocketInOut(endpoint, serializers, block) }
    }

    override suspend fun updateTool(block: suspend (ReceiveChannel<ToolOperationResponse>, SendChannel<UpdateToolRequest>) -> Unit) {
        val endpoint = "/system/update-tool"
        val serializers = InOutSerializers(ToolOperationResponse.serializer(), UpdateToolRequest.serializer())
        client.executeWebSocket { it.clientWebSocketInOut(endpoint, serializers, block) }
    }

    override suspend fun toolOperationStatus(channelId: String, block: suspend (ReceiveChannel<ToolOperationEvent>) -> Unit) {
        // The id is path-encoded so that a value such as "a/b" becomes "a%2Fb" and stays a single
        // path segment, not two.
        val endpoint = "/system/tool-operation/${channelId.encodeURLPathPart()}/status"
        val serializers = InSerializers(ToolOperationEvent.serializer())
        // Only an incoming serializer is given, so the block receives a ReceiveChannel and has no
        // way to send on this endpoint.
        client.executeWebSocket { it.clientWebSocketIn(endpoint, serializers, block) }
    }

    override suspend fun waitForIdle(toolId: String, block: suspend (ReceiveChannel<List<ToolState>>) -> Unit) {
        val endpoint = "/system/wait-for-idle/${toolId.encodeURLPathPart()}"
        // Each incoming message decodes as a whole list of ToolState values, not as one state per
        // message.
        val serializers = InSerializers(ListSerializer(ToolState.serializer()))
        client.executeWebSocket { it.clientWebSocketIn(endpoint, serializers, block) }
    }

    override suspend fun getToolStatus(channelId: String, block: suspend (ReceiveChannel<ToolStatus>) -> Unit) {
        // The id is path-encoded in the same way as in toolOperationStatus, keeping it a single
        // path segment.
        val endpoint = "/system/get-tool-status/${channelId.encodeURLPathPart()}"
        val serializers = InSerializers(ToolStatus.serializer())
        client.executeWebSocket { it.clientWebSocketIn(endpoint, serializers, block) }
    }

    override suspend fun logs(channelId: String?, block: suspend (ReceiveChannel<LogArchiveChunk>) -> Unit) {
        // The query string is only appended when at least one parameter is set
        val endpoint = buildString {
            append("/system/logs")
            val queryParams = mutableListOf<String>()
            // A null channelId adds nothing, which leaves the endpoint as "/system/logs". A value
            // of "x y" is query-encoded, giving "/system/logs?channelId=x%20y".
            channelId?.let { queryParams.add("channelId=${it.encodeURLParameter()}") }
            if (queryParams.isNotEmpty()) append('?').append(queryParams.joinToString("&"))
        }
        val serializers = InSerializers(LogArchiveChunk.serializer())
        client.executeWebSocket { it.clientWebSocketIn(endpoint, serializers, block) }
    }

    override suspend fun projects(block: suspend (ReceiveChannel<List<Project>>) -> Unit) {
        val endpoint = "/system/projects"
        // As in waitForIdle, each incoming message is a complete list of projects rather than a
        // single project.
        val serializers = InSerializers(ListSerializer(Project.serializer()))
        client.executeWebSocket { it.clientWebSocketIn(endpoint, serializers, block) }
    }
}
