package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ends the stdin of the process [processId], after what the client wrote to its socket. */
@Serializable
data class CloseInputRequest(
    @SerialName("processId")
    val processId: String,
    @SerialName("connectionHandle")
    val connectionHandle: String,
) {
    class Builder {
        lateinit var processId: String
        lateinit var connectionHandle: String

        internal fun build(): CloseInputRequest = CloseInputRequest(processId, connectionHandle)
    }
}

fun CloseInputRequest(block: CloseInputRequest.Builder.() -> Unit): CloseInputRequest =
    CloseInputRequest.Builder().apply(block).build()
