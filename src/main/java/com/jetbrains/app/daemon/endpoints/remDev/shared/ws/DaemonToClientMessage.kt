package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the daemon sends to the client of a remote development session over its session WebSocket. */
@Serializable
sealed interface DaemonToClientMessage {
    @Serializable
    @SerialName("status")
    data class StatusReport(val status: StatusEvent) : DaemonToClientMessage

    @Serializable
    @SerialName("join-link")
    data class JoinLink(val link: String) : DaemonToClientMessage

    @Serializable
    @SerialName("disconnect")
    data object Disconnect : DaemonToClientMessage
}
