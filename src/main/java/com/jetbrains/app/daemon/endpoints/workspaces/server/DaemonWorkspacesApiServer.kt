package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Root
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace

interface DaemonWorkspacesApiServer {
  suspend fun listWorkspaces(id: List<String>?): List<Workspace>

  suspend fun listOpenMethods(id: List<String>?, workspaceId: String?): List<OpenMethod>

  suspend fun deleteOpenMethod(id: String)

  suspend fun listWorkspaceRoots(id: String): List<Root>?

  suspend fun deleteWorkspace(id: String)
}
