/*
 * Defines the two messages the server side of the system connection can send; kotlinx
 * serialization tells them apart by the names welcome and dropConnection.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface SystemConnectionServerMessage {
    @Serializable
    @SerialName("welcome")
    data class Welcome(val agentVersion: AgentVersion, val concurrentConnection: Boolean) : SystemConnectionServerMessage

    /**
     * DropConnection has no fields, so only its type name is written.
     */
    @Serializable
    @SerialName("dropConnection")
    data object DropConnection : SystemConnectionServerMessage
}
