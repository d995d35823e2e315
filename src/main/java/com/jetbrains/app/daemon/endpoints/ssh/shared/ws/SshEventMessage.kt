/*
 * Describes what the daemon sends on a connection's events WebSocket: a "type"-tagged wrapper
 * holding either a process event or a prompt event. Each process event names the process it
 * belongs to. An error event decodes its error through SshErrorOrUnknownSerializer, so an error
 * kind the reader does not know arrives as UnknownError instead of failing the whole message.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package com.jetbrains.app.daemon.endpoints.ssh.shared.ws

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** What the daemon sends on a connection's events WebSocket. */
@Serializable
@JsonClassDiscriminator("type")
sealed interface SshEventMessage {
    @Serializable @SerialName("process")
    data class ProcessEventMessage(val processEvent: ProcessEvent) : SshEventMessage

    @Serializable @SerialName("prompt")
    data class PromptEventMessage(val promptEvent: PromptEvent) : SshEventMessage
}

/** An event of the process [processId] run on the connection. */
@Serializable
@JsonClassDiscriminator("type")
sealed interface ProcessEvent {
    val processId: String

    @Serializable @SerialName("error")
    data class ErrorEvent(
        override val processId: String,
        @Serializable(with = SshErrorOrUnknownSerializer::class) val error: SshError,
    ) : ProcessEvent

    @Serializable @SerialName("exited")
    data class ProcessExited(override val processId: String, val exitCode: Int) : ProcessEvent
}
