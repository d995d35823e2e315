/*
 * Exposes GET /status, which asks a DaemonStatus from the given DaemonSystemApiServer and writes
 * it as JSON with the generated serializer.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.daemon.endpoints.system.shared.model.DaemonStatus
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

interface DaemonSystemApiServer {
    suspend fun status(): DaemonStatus
}

fun Route.installDaemonSystemApi(api: DaemonSystemApiServer) {
    get("/status") {
        call.respondJson(value = api.status(), serializer = DaemonStatus.serializer())
    }
}
