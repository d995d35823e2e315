/*
 * Parses string IDs into typed workspace and open-method IDs, and maps workspace, root-path and
 * open-method data into the shared model objects.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.LocalRoot
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.WorkspaceId
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.app.workspaces.open.OpenMethodId
import kotlin.uuid.Uuid

/**
 * Uuid.parse throws on text that is not a valid UUID, so callers get an exception for malformed
 * IDs.
 */
internal fun workspaceId(id: String) = WorkspaceId(Uuid.parse(id))

internal fun openMethodId(id: String) = OpenMethodId(Uuid.parse(id))

internal fun convert(workspace: WorkspaceEntity) = Workspace {
    this.id = workspace.id.toString()
    this.title = workspace.title
    this.location = workspace.location
    // Only the environment's ID is carried over, not the environment itself.
    this.environmentId = workspace.environment.id.toString()
    // A missing timestamp stays null instead of becoming zero.
    this.lastModified = workspace.lastModified?.toEpochMilliseconds()
}

internal fun convert(root: String) = LocalRoot {
    this.path = root
}

internal fun convert(openMethod: OpenMethodEntity) = OpenMethod {
    this.id = openMethod.id.toString()
    this.title = openMethod.title
}
