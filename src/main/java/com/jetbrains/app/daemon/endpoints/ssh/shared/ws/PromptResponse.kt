@file:OptIn(ExperimentalSerializationApi::class)

package com.jetbrains.app.daemon.endpoints.ssh.shared.ws

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** The client's answer to the prompt [promptId]. */
@Serializable
data class PromptResponse(val promptId: String, val answer: PromptAnswer)

@Serializable
@JsonClassDiscriminator("type")
sealed interface PromptAnswer {
    /** [value] is the password or passphrase when [action] is [AuthAction.ANSWER]. */
    @Serializable @SerialName("auth")
    data class AuthAnswer(val action: AuthAction, val value: String?) : PromptAnswer

    /** [answer]: whether to trust the host key. */
    @Serializable @SerialName("fingerprint")
    data class FingerprintAnswer(val answer: Boolean) : PromptAnswer

    /** [answer]: whether to add the key to the ssh-agent. */
    @Serializable @SerialName("ssh-add")
    data class SshAddAnswer(val answer: Boolean) : PromptAnswer
}

@Serializable
enum class AuthAction {
    @SerialName("answer") ANSWER,
    @SerialName("skip") SKIP,
    @SerialName("cancel") CANCEL,
}
