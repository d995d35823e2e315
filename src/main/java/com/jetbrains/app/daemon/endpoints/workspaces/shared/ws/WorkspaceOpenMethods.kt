package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import kotlinx.serialization.Serializable

/**
 * Open methods of a workspace.
 */
@Serializable
data class WorkspaceOpenMethods(
  val workspaceId: String,
  val openMethods: List<OpenMethod>
)
