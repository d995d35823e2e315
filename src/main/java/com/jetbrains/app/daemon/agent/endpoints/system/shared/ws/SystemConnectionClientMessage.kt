/*
 * Models the client's report as two serializable variants of a sealed type, so a decoder picks the
 * variant from its serial name, and both variants carry the same drop flag.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Messages sent from the client to the server over the System Connection WebSocket.
 */
@Serializable
sealed interface SystemConnectionClientMessage {
    /**
     * Tagged "updateNeeded" in the encoded form; its only field matches UpdateNotNeeded.
     */
    @Serializable
    @SerialName("updateNeeded")
    data class UpdateNeeded(
        /**
         * Whether concurrent connections should be dropped.
         */
        val dropConcurrentConnection: Boolean,
    ) : SystemConnectionClientMessage

    /**
     * Its field matches UpdateNeeded, so only this "updateNotNeeded" serial name tells the two
     * apart when decoding.
     */
    @Serializable
    @SerialName("updateNotNeeded")
    data class UpdateNotNeeded(
        /**
         * Whether concurrent connections should be dropped.
         */
        val dropConcurrentConnection: Boolean,
    ) : SystemConnectionClientMessage
}
