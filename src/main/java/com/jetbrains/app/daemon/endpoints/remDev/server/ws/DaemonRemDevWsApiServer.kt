package com.jetbrains.app.daemon.endpoints.remDev.server.ws

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonToClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.InternalFrontendDownloadEvent
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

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

    suspend fun internalFrontendDownload(buildNumber: String, outgoing: SendChannel<InternalFrontendDownloadEvent>)
}
