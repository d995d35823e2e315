/*
 * Defines every message of the agent handshake as one sealed, serializable hierarchy, so a
 * polymorphic serializer can tag each message with its SerialName and receivers can match
 * exhaustively over the subtypes.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AgentHandshakeMessage {
    /**
     * The SerialName strings are the wire identifiers, so Kotlin classes can be renamed freely,
     * but changing a SerialName breaks decoding between peers.
     */
    @Serializable @SerialName("client_hello")
    data class ClientHello(
        val version: AgentHandshakeVersionNumber,
        val capabilities: AgentHandshakeClientCapabilities
    ) : AgentHandshakeMessage

    @Serializable @SerialName("server_hello")
    data class ServerHello(
        val version: AgentHandshakeVersionNumber,
        val capabilities: AgentHandshakeServerCapabilities
    ) : AgentHandshakeMessage

    @Serializable @SerialName("client_too_old")
    data class ClientTooOld(
        val minimalVersion: AgentHandshakeVersionNumber
    ) : AgentHandshakeMessage

    @Serializable @SerialName("update_yourself")
    data class UpdateYourself(
        val minimalVersion: AgentHandshakeVersionNumber
    ) : AgentHandshakeMessage

    /**
     * Data objects hold no fields, so only their tag is encoded and decoding yields the single
     * instance.
     */
    @Serializable @SerialName("check_success")
    data object CheckSuccess : AgentHandshakeMessage

    @Serializable @SerialName("update_deny")
    data object UpdateDeny : AgentHandshakeMessage

    @Serializable @SerialName("will_update")
    data object WillUpdate : AgentHandshakeMessage

    @Serializable @SerialName("quit")
    data object Quit : AgentHandshakeMessage

    @Serializable @SerialName("abort")
    data object Abort : AgentHandshakeMessage
}
