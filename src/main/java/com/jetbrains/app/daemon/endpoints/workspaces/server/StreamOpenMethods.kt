/*
 * Streams the open methods a client may use. With no workspace id it sends every method. Otherwise
 * it sends only those whose canOpen accepts that workspace: the reactive query becomes a flow,
 * each snapshot is filtered, repeats are dropped, and lists go out through
 * SendWorkspaceOpenMethods.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.open.OpenMethodEntity

import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.map
import fleet.kernel.rete.query

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class StreamOpenMethods(
  private val workspaceId: String?,
  private val server: DaemonWorkspacesWsApiServerImpl,
  private val outgoing: SendChannel<List<OpenMethod>>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (workspaceId == null) {
      server.queryAllOpenMethods().collect(SendAllOpenMethods(outgoing))
      return
    }

    // An unknown workspace id ends the call without sending anything.
    val workspace = WorkspaceEntity.findById(workspaceId(workspaceId))
                    ?: return

    // Conversion runs in the query map and filtering in the flow map, so canOpen is checked again
    // on every snapshot. distinctUntilChanged then sends nothing when a change leaves the filtered
    // list equal to the previous one.
    query { OpenMethodEntity.all() }
      .map { openMethods: Collection<OpenMethodEntity> ->
        // pair each entity with its converted form so it can be filtered by `.canOpen` later
        openMethods.map { it to convert(it) }
      }
      .asValuesFlow()
      .map { openMethods ->
        openMethods
          .filter { (openMethod, _) -> openMethod.canOpen(workspace) }
          .map { (_, dto) -> dto }
      }
      .distinctUntilChanged()
      .collect(SendWorkspaceOpenMethods(outgoing))
  }
}
