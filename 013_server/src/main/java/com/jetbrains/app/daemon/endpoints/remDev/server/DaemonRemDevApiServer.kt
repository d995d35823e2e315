package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployResponse
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.daemon.endpoints.runtime.shared.apiJson
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

interface DaemonRemDevApiServer {
    suspend fun deployAgent(request: AgentDeployRequest): AgentDeployResponse
}

fun Route.installDaemonRemDevApi(api: DaemonRemDevApiServer) {
    post("/remdev/deploy-agent") {
        val request = apiJson.decodeFromString(AgentDeployRequest.serializer(), call.receiveText())
        call.respondJson(value = api.deployAgent(request), serializer = AgentDeployResponse.serializer())
    }
}
