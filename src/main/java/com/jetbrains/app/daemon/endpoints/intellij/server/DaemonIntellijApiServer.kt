/*
 * Declares the IntelliJ API and binds its four operations to HTTP routes under /intellij. Request
 * bodies are decoded with receiveJson before the implementation is called. Results are written
 * back with respondJson using each model's serializer, so implementations deal only with typed
 * models and never with the call itself.
 */
package com.jetbrains.app.daemon.endpoints.intellij.server

import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijIdeDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertResponse
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertResponse
import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.builtins.ListSerializer

interface DaemonIntellijApiServer {
  /**
   * Announces a running IDE; the route answers 200 with an empty body once this returns.
   */
  suspend fun intellijDiscover(request: IntellijIdeDiscoveryRequest)

  /**
   * Receives null when the request has no id parameter, and otherwise the values of every id
   * parameter.
   */
  suspend fun listWorkspaces(id: List<String>?): List<IntellijWorkspace>

  /**
   * Takes several workspaces in one body; the response lists ids rather than whole workspaces.
   */
  suspend fun batchUpsertWorkspaces(request: IntellijWorkspacesBatchUpsertRequest): IntellijWorkspacesBatchUpsertResponse

  suspend fun upsertOpenMethod(request: IntellijOpenMethodUpsertRequest): IntellijOpenMethodUpsertResponse
}

fun Route.installDaemonIntellijApi(api: DaemonIntellijApiServer) {
  post("/intellij/discover") {
    api.intellijDiscover(call.receiveJson(IntellijIdeDiscoveryRequest.serializer()))
    call.respond(HttpStatusCode.OK)
  }

  get("/intellij/workspaces") {
    val ret = api.listWorkspaces(call.request.queryParameters.getAll("id"))
    call.respondJson(value = ret, serializer = ListSerializer(IntellijWorkspace.serializer()))
  }

  // Shares the /intellij/workspaces path with the GET route above; Ktor selects between them by
  // HTTP method.
  post("/intellij/workspaces") {
    val ret = api.batchUpsertWorkspaces(call.receiveJson(IntellijWorkspacesBatchUpsertRequest.serializer()))
    call.respondJson(value = ret, serializer = IntellijWorkspacesBatchUpsertResponse.serializer())
  }

  post("/intellij/open-methods") {
    val ret = api.upsertOpenMethod(call.receiveJson(IntellijOpenMethodUpsertRequest.serializer()))
    call.respondJson(value = ret, serializer = IntellijOpenMethodUpsertResponse.serializer())
  }
}
