/*
 * Converts between API values and stored workspaces. workspaceId parses a UUID string into a
 * WorkspaceId. convert copies an IntelliJWorkspaceEntity into the wire model, flattening its
 * environment and provider down to their names.
 */
package com.jetbrains.app.daemon.endpoints.intellij.server

import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace
import com.jetbrains.app.daemon.products.intellij.workspaces.IntelliJWorkspaceEntity
import com.jetbrains.app.workspaces.WorkspaceId
import kotlin.uuid.Uuid

fun workspaceId(id: String): WorkspaceId {
    // Uuid.parse throws IllegalArgumentException on a malformed string, and that exception reaches
    // whichever caller passed it.
    return WorkspaceId(Uuid.parse(id))
}

fun convert(workspace: IntelliJWorkspaceEntity): IntellijWorkspace {
    return IntellijWorkspace {
        id = workspace.id.toString()
        title = workspace.title
        location = workspace.location
        path = workspace.root
        environmentName = workspace.environment.name
        providerName = workspace.environment.provider.name
        productCodes = workspace.productCodes.map { productCode -> productCode.value }.toList()
        branch = workspace.branch
        lastModified = workspace.lastModified?.toEpochMilliseconds()
    }
}
