/*
 * Declares the tools stream and mounts it as the outgoing WebSocket route /air/tools, where every
 * List<Tool> the implementation sends is encoded with a list serializer of Tool; the handler
 * ignores its first argument and only runs api.tools.
 */
package com.jetbrains.app.daemon.endpoints.air.server.ws

import com.jetbrains.app.daemon.endpoints.air.shared.ws.Tool
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers

import io.ktor.server.routing.Route

import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.builtins.ListSerializer

interface DaemonAirWsApiServer {
    /** The tools the daemon knows, sent again each time they change. */
    suspend fun tools(outgoing: SendChannel<List<Tool>>)
}

fun Route.installDaemonAirWsApi(api: DaemonAirWsApiServer) {
    serverWebSocketOut("/air/tools", OutSerializers(ListSerializer(Tool.serializer()))) { _, outgoing ->
        api.tools(outgoing)
    }
}
