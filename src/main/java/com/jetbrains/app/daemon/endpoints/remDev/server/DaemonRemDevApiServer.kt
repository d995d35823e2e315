/*
 * Exposes one route, POST /remdev/deploy-agent. The body is decoded as AgentDeployRequest and
 * handed to the implementation, and the AgentDeployResponse it returns is written back with
 * respondJson. A decoding or deployment failure is not caught in this handler.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployResponse
import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

interface DaemonRemDevApiServer {
    suspend fun deployAgent(request: AgentDeployRequest): AgentDeployResponse
}

fun Route.installDaemonRemDevApi(api: DaemonRemDevApiServer) {
    post("/remdev/deploy-agent") {
        val request = call.receiveJson(AgentDeployRequest.serializer())
        call.respondJson(value = api.deployAgent(request), serializer = AgentDeployResponse.serializer())
    }
}
