/*
 * Gives tests POST /test/shutdownServer, which completes a shared server shutdown signal and
 * replies OK. The signal is a CompletableDeferred passed in by whoever runs the server. Completing
 * it again has no further effect, so repeated calls still answer OK.
 */
package com.jetbrains.app.daemon.endpoints.test.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.CompletableDeferred

/** Calls that tests make: stop the daemon's server while the process keeps running. */
interface DaemonTestApiServer {
    suspend fun shutdownServer()
}

class DaemonTestApiServerImpl(private val serverShutdownSignal: CompletableDeferred<Unit>) : DaemonTestApiServer {
    override suspend fun shutdownServer() {
        serverShutdownSignal.complete(Unit)
    }
}

fun Route.installDaemonTestApi(api: DaemonTestApiServer) {
    post("/test/shutdownServer") {
        api.shutdownServer()
        call.respond(HttpStatusCode.OK)
    }
}
