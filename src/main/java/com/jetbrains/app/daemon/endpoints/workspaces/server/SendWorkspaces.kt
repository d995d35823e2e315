/*
 * Adapts the workspaces channel to the callback form that query collect takes, ignoring the scope
 * and sending every workspace list it receives unchanged.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

internal class SendWorkspaces(
  private val outgoing: SendChannel<List<Workspace>>,
) : suspend (CoroutineScope, List<Workspace>) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, workspaces: List<Workspace>) {
    outgoing.send(workspaces)
  }
}
