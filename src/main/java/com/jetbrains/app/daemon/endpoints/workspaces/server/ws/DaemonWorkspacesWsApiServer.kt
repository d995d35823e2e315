/*
 * Streams workspace data to clients over three outbound-only WebSocket routes. The interface has
 * one suspend method per stream, and the installer binds each path to its method. Each route gets
 * a serializer matching what its method pushes into the supplied channel, and request parameters
 * are read before the method is called.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server.ws

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage

import kotlinx.coroutines.channels.SendChannel
import com.jetbrains.app.daemon.endpoints.runtime.server.optionalParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.requiredParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers
import io.ktor.server.routing.Route
import kotlinx.serialization.builtins.ListSerializer

interface DaemonWorkspacesWsApiServer {
    suspend fun workspaces(outgoing: SendChannel<List<Workspace>>)

    /**
     * workspaceId defaults to null, matching the route, which may find no such parameter.
     */
    suspend fun openMethods(workspaceId: String? = null, outgoing: SendChannel<List<OpenMethod>>)

    suspend fun open(
        workspaceId: String,
        methodId: String? = null,
        outgoing: SendChannel<OpenWorkspaceMessage>,
    )
}

fun Route.installDaemonWorkspacesWsApi(api: DaemonWorkspacesWsApiServer) {
    serverWebSocketOut("/workspaces", OutSerializers(ListSerializer(Workspace.serializer()))) { call, outgoing ->
        api.workspaces(outgoing)
    }
    serverWebSocketOut("/workspaces/open-methods", OutSerializers(ListSerializer(OpenMethod.serializer()))) { call, outgoing ->
        api.openMethods(call.optionalParameter("workspaceId"), outgoing)
    }
    // workspaceId is a path segment here, so it is read as required, while methodId may be absent.
    serverWebSocketOut("/workspaces/{workspaceId}/open", OutSerializers(OpenWorkspaceMessage.serializer())) { call, outgoing ->
        api.open(call.requiredParameter("workspaceId"), call.optionalParameter("methodId"), outgoing)
    }
}
