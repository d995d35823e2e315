/*
 * Serves the daemon's workspace endpoints by reading WorkspaceEntity and OpenMethodEntity records,
 * narrowing them with optional id filters and converting each to its shared API model. The list
 * and delete handlers log the request path and query before the lookup, and deletions run inside a
 * change block.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.runtime.server.queryString
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Root
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import fleet.kernel.change

private val LOG: Logger = Logger.tag("DaemonWorkspacesApiServer")

public class DaemonWorkspacesApiServerImpl : DaemonWorkspacesApiServer {
  override suspend fun listWorkspaces(id: List<String>?): List<Workspace> {
    LOG.info("GET /workspaces" + queryString("id" to id))
    // A null id list disables the filter so every workspace is returned, while an empty list gives
    // an empty set that matches nothing.
    val ids = id?.map { workspaceId(it) }?.toSet()
    return WorkspaceEntity.all()
      .asSequence()
      .let {
        if (ids == null) {
          it
        }
        else {
          it.filter { ent -> ent.id in ids }
        }
      }
      .map { ent ->
        convert(ent)
      }
      .toList()
  }

  override suspend fun listOpenMethods(id: List<String>?, workspaceId: String?): List<OpenMethod> {
    LOG.info("GET /workspaces/open-methods" + queryString("id" to id, "workspaceId" to workspaceId))
    val ids = id?.map { openMethodId(it) }?.toSet()
    val workspaceFilter = workspaceId?.let { workspaceId(it) }
    return OpenMethodEntity.all()
      .asSequence()
      .let { mthds ->
        if (ids == null) {
          mthds
        }
        else {
          mthds.filter { ent -> ent.id in ids }
        }
      }
      .toList()
      .let { mthds ->
        if (workspaceFilter == null) {
          mthds
        }
        else {
          // An unknown workspace id empties the whole result instead of being ignored. Otherwise a
          // method is kept only when canOpen accepts that workspace.
          val currentWorkspace = WorkspaceEntity.findById(workspaceFilter) ?: return emptyList()
          mthds.filter { ent -> ent.canOpen(currentWorkspace) }
        }
      }
      .map { ent ->
        convert(ent)
      }
  }

  // Returns null rather than an empty list when the workspace is not found.
  override suspend fun listWorkspaceRoots(id: String): List<Root>? =
    WorkspaceEntity.findById(workspaceId(id))
      ?.roots
      ?.map { root ->
        convert(root)
      }

  override suspend fun deleteOpenMethod(id: String) {
    LOG.info("DELETE /workspaces/open-methods/$id")
    change {
      // An unknown id is a silent no-op, because the null from findById skips delete.
      OpenMethodEntity.findById(openMethodId(id))?.delete()
    }
  }

  override suspend fun deleteWorkspace(id: String) {
    LOG.info("DELETE /workspaces/$id")
    change {
      WorkspaceEntity.findById(workspaceId(id))?.delete()
    }
  }

}
