/*
 * Serves the workspaces WebSocket calls, running each one inside the coroutine context given at
 * construction. workspaces and openMethods send converted lists from reactive queries through
 * small callback classes. open looks up the workspace and method once, tries to open, and sends
 * exactly one success or error message.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.server.ws.DaemonWorkspacesWsApiServer
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenError
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.WorkspaceId
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.app.workspaces.open.OpenMethodId

import fleet.kernel.rete.Query
import fleet.kernel.rete.Single
import fleet.kernel.rete.collect
import fleet.kernel.rete.map
import fleet.kernel.rete.query

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("DaemonWorkspacesWsApiServer")

class DaemonWorkspacesWsApiServerImpl(val context: CoroutineContext) : DaemonWorkspacesWsApiServer {

    override suspend fun workspaces(outgoing: SendChannel<List<Workspace>>) {
        withContext(context) {
            // collect passes each list the query yields to SendWorkspaces, which sends it
            // unchanged on the channel.
            queryAllWorkspaces().collect(SendWorkspaces(outgoing))
        }
    }

    override suspend fun openMethods(workspaceId: String?, outgoing: SendChannel<List<OpenMethod>>) {
        // StreamOpenMethods runs as the withContext body. It sends all methods when workspaceId is
        // null, and otherwise only those able to open that workspace.
        withContext(context, StreamOpenMethods(workspaceId, this, outgoing))
    }

    override suspend fun open(workspaceId: String, methodId: String?, outgoing: SendChannel<OpenWorkspaceMessage>) {
        withContext(context) {
            // Both ids are converted from strings before lookup. A null methodId stays null, which
            // makes doOpen pick a default method.
            outgoing.send(doOpen(workspaceId(workspaceId), methodId?.let { openMethodId(it) }))
        }
    }

    // Returns at the first failure, in this order: workspace not found, named method not found, no
    // method able to open the workspace, open returning false. Each maps to its own OpenError.
    internal suspend fun doOpen(workspaceId: WorkspaceId, methodId: OpenMethodId?): OpenWorkspaceMessage {
        val workspace = WorkspaceEntity.findById(workspaceId)
                ?: return openError(OpenError.WorkspaceNotFoundError)
        val method = if (methodId != null) {
            OpenMethodEntity.findById(methodId) ?: return openError(OpenError.MethodNotFoundError)
        } else {
            // Without an explicit method, fall back to the first one able to open the workspace
            OpenMethodEntity.all().firstOrNull { it.canOpen(workspace) }
                    ?: return openError(OpenError.DefaultMethodNotFoundError)
        }
        // The Boolean from open selects between success and FailedToOpenError; an exception thrown
        // by open propagates to the caller.
        return if (method.open(workspace)) OpenWorkspaceMessage.OpenWorkspaceSuccess
        else openError(OpenError.FailedToOpenError)
    }

    private fun openError(error: OpenError): OpenWorkspaceMessage.OpenWorkspaceError =
            OpenWorkspaceMessage.OpenWorkspaceError(error)

    // Each query value is the whole converted list, so the receiver always gets complete lists,
    // never changes.
    private fun queryAllWorkspaces(): Query<Single, List<Workspace>> =
            query { WorkspaceEntity.all() }.map { workspaces -> workspaces.map { convert(it) } }

    // Internal so that StreamOpenMethods can reuse it when no workspace filter applies.
    internal fun queryAllOpenMethods(): Query<Single, List<OpenMethod>> =
            query { OpenMethodEntity.all() }.map { methods -> methods.map { convert(it) } }
}
