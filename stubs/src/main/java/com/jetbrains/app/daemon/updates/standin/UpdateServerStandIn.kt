// Stand-in: replaces the update server the daemon checks with (not rebuilt) for runs and tests on this machine.
// `GET /check?code=&version=&os=&arch=` answers the check delay (seconds) it was started with, as
// `{"checkDelay": N}`, and prints each check it gets; a check that names no version is refused.
// Run it with `UpdateServerStandInKt <port> <checkDelaySeconds>` and point the daemon at it with
// JETBRAINS_DAEMON_UPDATE_HOST=http://127.0.0.1:<port>.
package com.jetbrains.app.daemon.updates.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing

fun updateServerStandIn(port: Int, checkDelaySeconds: Long): EmbeddedServer<*, *> =
  embeddedServer(CIO, host = "127.0.0.1", port = port) {
    routing {
      get("/check") {
        val params = call.request.queryParameters
        if (params["version"].isNullOrEmpty()) return@get call.respond(HttpStatusCode.BadRequest)
        println("update check: ${params.entries().associate { it.key to it.value.single() }}")
        call.respondText("""{"checkDelay": $checkDelaySeconds}""", ContentType.Application.Json)
      }
    }
  }.start()

fun main(args: Array<String>) {
  val (port, checkDelaySeconds) = args
  updateServerStandIn(port.toInt(), checkDelaySeconds.toLong())
  Thread.currentThread().join()
}
