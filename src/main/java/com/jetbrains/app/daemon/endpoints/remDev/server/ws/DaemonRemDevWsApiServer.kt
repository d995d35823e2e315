/*
 * Declares the daemon's three remote-development WebSocket endpoints and binds each route to one
 * method of the server interface. serverWebSocketInOut hands its handler typed incoming and
 * outgoing channels built from the given serializers, while serverWebSocketOut hands only an
 * outgoing one. Path parameters are read with requiredParameter and passed on as plain strings, so
 * implementations never see the call itself.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server.ws

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonToClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.InternalFrontendDownloadEvent
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import com.jetbrains.app.daemon.endpoints.runtime.server.requiredParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers
import io.ktor.server.routing.Route

interface DaemonRemDevWsApiServer {
    suspend fun prepareAndLaunchIde(
        incoming: ReceiveChannel<RemDevPrepareAndLaunchIdeRequest>,
        outgoing: SendChannel<RemDevPrepareAndLaunchIdeResponse>,
    )

    suspend fun clientConnection(
        clientSessionId: String,
        incoming: ReceiveChannel<ClientToDaemonMessage>,
        outgoing: SendChannel<DaemonToClientMessage>,
    )

    /**
     * Gets no incoming channel: the caller only receives events, and the build to download comes
     * from the path.
     */
    suspend fun internalFrontendDownload(buildNumber: String, outgoing: SendChannel<InternalFrontendDownloadEvent>)
}

fun Route.installDaemonRemDevWsApi(api: DaemonRemDevWsApiServer) {
    // Two-way socket: the caller sends a start request, then decisions and prompt answers, and
    // receives asks, state updates and a finished or error message.
    serverWebSocketInOut(
        "/remdev/prepare-and-launch-ide",
        InOutSerializers(RemDevPrepareAndLaunchIdeRequest.serializer(), RemDevPrepareAndLaunchIdeResponse.serializer()),
    ) { _, incoming, outgoing ->
        api.prepareAndLaunchIde(incoming, outgoing)
    }
    // The {clientSessionId} path segment names the session; requiredParameter reads it from the
    // call before the API method runs.
    serverWebSocketInOut(
        "/remdev/client-connection/{clientSessionId}",
        InOutSerializers(ClientToDaemonMessage.serializer(), DaemonToClientMessage.serializer()),
    ) { call, incoming, outgoing ->
        api.clientConnection(call.requiredParameter("clientSessionId"), incoming, outgoing)
    }
    // Out-only socket: for /remdev/internal/frontend-download/B the value B is passed as
    // buildNumber, and nothing is read from the client.
    serverWebSocketOut(
        "/remdev/internal/frontend-download/{buildNumber}",
        OutSerializers(InternalFrontendDownloadEvent.serializer()),
    ) { call, outgoing ->
        api.internalFrontendDownload(call.requiredParameter("buildNumber"), outgoing)
    }
}
