@file:OptIn(ExperimentalSerializationApi::class)

package com.jetbrains.app.daemon.endpoints.ssh.shared.ws

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** A prompt of the SSH client for the user, an error to show, or the end of a prompt that needs no answer any more. */
@Serializable
@JsonClassDiscriminator("type")
sealed interface PromptEvent {
    @Serializable @SerialName("request")
    data class PromptRequestEvent(val request: PromptRequest) : PromptEvent

    @Serializable @SerialName("error")
    data class PromptErrorEvent(val error: PromptError) : PromptEvent

    @Serializable @SerialName("cancel")
    data class PromptCancelEvent(val cancel: PromptCancel) : PromptEvent
}

/** A question to answer with a [PromptResponse] of the same [promptId]. */
@Serializable
@JsonClassDiscriminator("type")
sealed interface PromptRequest {
    val promptId: String

    /** Answered with [PromptAnswer.AuthAnswer]. */
    @Serializable @SerialName("password")
    data class PasswordPrompt(override val promptId: String, val originalPrompt: String, val host: String) : PromptRequest

    /** Answered with [PromptAnswer.AuthAnswer]. */
    @Serializable @SerialName("passphrase")
    data class PassphrasePrompt(override val promptId: String, val privateKeyPath: String?, val originalPrompt: String) : PromptRequest

    /** An unknown host key; answered with [PromptAnswer.FingerprintAnswer]. */
    @Serializable @SerialName("fingerprint")
    data class FingerprintPrompt(
        override val promptId: String,
        val originalPrompt: String,
        val host: String?,
        val fingerprint: String?,
    ) : PromptRequest

    /** Answered with [PromptAnswer.AuthAnswer]. */
    @Serializable @SerialName("generic")
    data class GenericPrompt(override val promptId: String, val originalPrompt: String) : PromptRequest

    /** Whether to add the key to the ssh-agent; answered with [PromptAnswer.SshAddAnswer]. */
    @Serializable @SerialName("ssh-add")
    data class SshAddPrompt(val keyPath: String, override val promptId: String) : PromptRequest
}

@Serializable
@JsonClassDiscriminator("type")
sealed interface PromptError {
    /** An authentication failure; [promptId] is the prompt it answers, if one is open. */
    @Serializable @SerialName("auth")
    data class AuthError(val message: String, val promptId: String?) : PromptError

    @Serializable @SerialName("ssh-add")
    data class SshAddError(val keyPath: String, val error: String) : PromptError
}

@Serializable
data class PromptCancel(val promptId: String)
