/*
 * Routes the daemon's internal HTTP endpoints to a DaemonInternalApiServer. Each POST decodes its
 * JSON body with the request type's serializer, calls the matching method and answers only after
 * that call returns.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.system.shared.model.HandleUriRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.ShutdownRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.SshAskpassRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/** Calls from the daemon's own helper processes (launcher, `handleUri`, `sshAskpass`). */
interface DaemonInternalApiServer {
    suspend fun shutdown(request: ShutdownRequest)

    suspend fun handleUri(request: HandleUriRequest)

    /** The answer to the prompt, or null when there is none. */
    suspend fun sshAskpass(request: SshAskpassRequest): String?
}

fun Route.installDaemonInternalApi(api: DaemonInternalApiServer) {
    post("/internal/shutdown") {
        api.shutdown(call.receiveJson(ShutdownRequest.serializer()))
        // OK is sent only once shutdown has returned; if body decoding or the call throws, this
        // line is never reached.
        call.respond(HttpStatusCode.OK)
    }

    post("/internal/handleUri") {
        api.handleUri(call.receiveJson(HandleUriRequest.serializer()))
        call.respond(HttpStatusCode.OK)
    }

    post("/internal/sshAskpass") {
        val answer = api.sshAskpass(call.receiveJson(SshAskpassRequest.serializer()))
        // A null answer becomes a 404 with no body. An empty string is still sent as 200 with an
        // empty text body, so the two cases stay distinct.
        if (answer == null) {
            call.respond(HttpStatusCode.NotFound)
        } else {
            call.respondText(answer, ContentType.Text.Plain)
        }
    }
}
