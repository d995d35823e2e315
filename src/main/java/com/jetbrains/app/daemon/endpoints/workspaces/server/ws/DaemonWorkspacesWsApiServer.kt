package com.jetbrains.app.daemon.endpoints.workspaces.server.ws

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage

import kotlinx.coroutines.channels.SendChannel

interface DaemonWorkspacesWsApiServer {
    suspend fun workspaces(outgoing: SendChannel<List<Workspace>>)

    suspend fun openMethods(workspaceId: String? = null, outgoing: SendChannel<List<OpenMethod>>)

    suspend fun open(
        workspaceId: String,
        methodId: String? = null,
        outgoing: SendChannel<OpenWorkspaceMessage>,
    )
}
