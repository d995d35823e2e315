/*
 * Models SSH prompts relayed to the caller and the caller's answers. A PromptEvent wraps one of
 * three things: a request, an error, or a cancel of an earlier request. Each request carries a
 * promptId, which a PromptResponse or PromptCancel repeats to name the request it is about.
 * Answers come in three kinds: auth answers with an AuthAction and an optional value, and Boolean
 * fingerprint and ssh-add answers.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.AuthAction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An SSH prompt of the connection the IDE is prepared on, passed on to the caller; the twin of the SSH API's. */
@Serializable
sealed interface PromptEvent {
    @Serializable
    @SerialName("request")
    data class PromptRequestEvent(val request: PromptRequest) : PromptEvent

    @Serializable
    @SerialName("error")
    data class PromptErrorEvent(val error: PromptError) : PromptEvent

    @Serializable
    @SerialName("cancel")
    data class PromptCancelEvent(val cancel: PromptCancel) : PromptEvent
}

@Serializable
sealed interface PromptRequest {
    @Serializable
    @SerialName("password")
    data class PasswordPrompt(val promptId: String, val originalPrompt: String, val host: String) : PromptRequest

    /**
     * privateKeyPath may be null, so a passphrase prompt can reach the caller with only its
     * original text.
     */
    @Serializable
    @SerialName("passphrase")
    data class PassphrasePrompt(val promptId: String, val privateKeyPath: String?, val originalPrompt: String) : PromptRequest

    @Serializable
    @SerialName("fingerprint")
    data class FingerprintPrompt(
        val promptId: String,
        val originalPrompt: String,
        val host: String?,
        val fingerprint: String?,
    ) : PromptRequest

    @Serializable
    @SerialName("generic")
    data class GenericPrompt(val promptId: String, val originalPrompt: String) : PromptRequest

    /**
     * Names the key by its path; promptId still ties the caller's answer to this request.
     */
    @Serializable
    @SerialName("ssh-add")
    data class SshAddPrompt(val keyPath: String, val promptId: String) : PromptRequest
}

@Serializable
sealed interface PromptError {
    @Serializable
    @SerialName("auth")
    data class AuthError(val message: String, val promptId: String?) : PromptError

    @Serializable
    @SerialName("ssh-add")
    data class SshAddError(val keyPath: String, val error: String) : PromptError
}

/**
 * Names by promptId the earlier request that is cancelled.
 */
@Serializable
data class PromptCancel(val promptId: String)

@Serializable
data class PromptResponse(val promptId: String, val answer: PromptAnswer)

@Serializable
sealed interface PromptAnswer {
    @Serializable
    @SerialName("auth")
    data class AuthAnswer(val action: AuthAction, val value: String? = null) : PromptAnswer

    @Serializable
    @SerialName("fingerprint")
    data class FingerprintAnswer(val answer: Boolean) : PromptAnswer

    @Serializable
    @SerialName("ssh-add")
    data class SshAddAnswer(val answer: Boolean) : PromptAnswer
}
