package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the client of a remote development session sends to the daemon over its session WebSocket. */
@Serializable
sealed interface ClientToDaemonMessage {
    @Serializable
    @SerialName("launch-backend")
    data object LaunchBackend : ClientToDaemonMessage
}
