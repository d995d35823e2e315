/*
 * Defines the JSON shape of the SSH client errors sent to clients, plus a serializer that lets a
 * reader accept error kinds it does not know. Each variant is tagged in the "type" field by its
 * serial name. SshErrorOrUnknownSerializer writes with the generated sealed serializer. On
 * reading, it first buffers the whole JSON element, then tries the generated serializer and falls
 * back to UnknownError when that fails.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package com.jetbrains.app.daemon.endpoints.ssh.shared.ws

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonDecoder

/** An error the SSH client reported, as sent to clients; one of a newer kind reads as [UnknownError]. */
@Serializable
@JsonClassDiscriminator("type")
sealed interface SshError {
    @Serializable @SerialName("authentication")
    data object AuthenticationError : SshError

    @Serializable @SerialName("connection-refused")
    data object ConnectionRefused : SshError

    @Serializable @SerialName("connection-timeout")
    data object ConnectionTimeout : SshError

    @Serializable @SerialName("forwarding-prohibited")
    data object ForwardingProhibited : SshError

    @Serializable @SerialName("host-key-verification-failed")
    data class HostKeyVerificationFailed(val host: String) : SshError

    @Serializable @SerialName("host-unreachable")
    data object HostUnreachable : SshError

    @Serializable @SerialName("inaccessible-file")
    data class InaccessibleFile(val fileType: String, val path: String, val reason: String) : SshError

    @Serializable @SerialName("ssh-agent-conflict")
    data class SshAgentConflict(val identityAgentPath: String, val sshAuthSock: String) : SshError

    @Serializable @SerialName("too-wide-permissions")
    data class TooWidePermissions(val keyPath: String) : SshError

    @Serializable @SerialName("unknown")
    data object UnknownError : SshError

    @Serializable @SerialName("unresolved-hostname")
    data class UnresolvedHostname(val hostname: String, val reason: String) : SshError
}

/** Reads an [SshError] of an unknown kind as [SshError.UnknownError]. */
internal object SshErrorOrUnknownSerializer : KSerializer<SshError> {
    /**
     * Reuses the sealed serializer's descriptor, so the schema this serializer reports matches
     * what serialize writes.
     */
    override val descriptor: SerialDescriptor = SshError.serializer().descriptor

    override fun serialize(encoder: Encoder, value: SshError) = encoder.encodeSerializableValue(SshError.serializer(), value)

    override fun deserialize(decoder: Decoder): SshError {
        // The cast throws ClassCastException under any format other than kotlinx Json, so this
        // serializer works only with Json.
        val json = decoder as JsonDecoder
        // The element is read out in full before decoding is tried, so the input is consumed
        // exactly once whether or not decoding then succeeds.
        val element = json.decodeJsonElement()
        // runCatching swallows every failure, not only an unknown tag. For example,
        // {"type":"new-kind"} and {"type":"host-key-verification-failed"} with no host both read
        // as UnknownError.
        return runCatching { json.json.decodeFromJsonElement(SshError.serializer(), element) }.getOrDefault(SshError.UnknownError)
    }
}
