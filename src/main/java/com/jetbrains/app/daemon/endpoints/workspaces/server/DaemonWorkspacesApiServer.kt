/*
 * Exposes a workspace service over HTTP with Ktor: DaemonWorkspacesApiServer declares the
 * operations, and installDaemonWorkspacesApi binds each one to a route that reads path or query
 * parameters, calls the matching suspend method and writes its result. List results go out as JSON
 * lists of the shared model types, while deletions answer 200 with no body once the call returns.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Root
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.runtime.server.requiredParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import kotlinx.serialization.builtins.ListSerializer

interface DaemonWorkspacesApiServer {
  suspend fun listWorkspaces(id: List<String>?): List<Workspace>

  suspend fun listOpenMethods(id: List<String>?, workspaceId: String?): List<OpenMethod>

  suspend fun deleteOpenMethod(id: String)

  /**
   * A null result is answered with 204 No Content rather than an empty JSON list.
   */
  suspend fun listWorkspaceRoots(id: String): List<Root>?

  suspend fun deleteWorkspace(id: String)
}

fun Route.installDaemonWorkspacesApi(api: DaemonWorkspacesApiServer) {
  delete("/workspaces/open-methods/{id}") { 
    val id = requiredParameter(call, "id")
    api.deleteOpenMethod(
      id,
    )
    // Reached only if deleteOpenMethod returns normally; an exception skips this 200.
    call.respond(HttpStatusCode.OK)
  }

  delete("/workspaces/{id}") { 
    val id = requiredParameter(call, "id")
    api.deleteWorkspace(
      id,
    )
    call.respond(HttpStatusCode.OK)
  }

  get("/workspaces/open-methods") { 
    // getAll yields null when no id parameter is present and every value when it repeats, so
    // ?id=a&id=b passes [a, b].
    val id = call.request.queryParameters.getAll("id")
    // Only the first workspaceId value is read; an absent one gives null.
    val workspaceId = call.request.queryParameters["workspaceId"]
    val ret = api.listOpenMethods(
      id,
      workspaceId,
    )
    call.respondJson(value = ret, serializer = ListSerializer(OpenMethod.serializer()))
  }

  get("/workspaces/{id}/roots") { 
    val id = requiredParameter(call, "id")
    val ret = api.listWorkspaceRoots(
      id,
    )
    if (ret != null) {
      call.respondJson(value = ret, serializer = ListSerializer(Root.serializer()))
    }
    else {
      call.respond(HttpStatusCode.NoContent)
    }
  }

  get("/workspaces") { 
    val id = call.request.queryParameters.getAll("id")
    val ret = api.listWorkspaces(
      id,
    )
    call.respondJson(value = ret, serializer = ListSerializer(Workspace.serializer()))
  }
}
