/*
 * Wire models of the terminate call: the request names a process by its id together with the
 * connection handle, and each class has a builder function of the same name.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TerminateCommandRequest(
    @SerialName("processId")
    val processId: String,
    @SerialName("connectionHandle")
    val connectionHandle: String,
) {
    class Builder {
        /**
         * Both fields are lateinit, so build throws if the block leaves either unset.
         */
        lateinit var processId: String
        lateinit var connectionHandle: String

        internal fun build(): TerminateCommandRequest = TerminateCommandRequest(processId, connectionHandle)
    }
}

fun TerminateCommandRequest(block: TerminateCommandRequest.Builder.() -> Unit): TerminateCommandRequest =
    TerminateCommandRequest.Builder().apply(block).build()

/** [success] is false when no such process runs. */
@Serializable
data class TerminateCommandResponse(
    @SerialName("success")
    val success: Boolean,
) {
    class Builder {
        /**
         * success defaults to false when the block does not set it.
         */
        var success: Boolean = false

        internal fun build(): TerminateCommandResponse = TerminateCommandResponse(success)
    }
}

fun TerminateCommandResponse(block: TerminateCommandResponse.Builder.() -> Unit): TerminateCommandResponse =
    TerminateCommandResponse.Builder().apply(block).build()
