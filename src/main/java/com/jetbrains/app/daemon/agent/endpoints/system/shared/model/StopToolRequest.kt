/*
 * Models a serializable stop request for a channel, with an optional force flag and timeout; code
 * in the same module fills a Builder and builds it.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StopToolRequest(
    @SerialName("channelId")
    val channelId: String,
    @SerialName("force")
    val force: Boolean? = null,
    @SerialName("timeoutSeconds")
    val timeoutSeconds: Long? = null
) {

    class Builder {
        /**
         * build throws UninitializedPropertyAccessException unless this was assigned first; the
         * other fields may stay null.
         */
        lateinit var channelId: String
        var force: Boolean? = null
        var timeoutSeconds: Long? = null

        internal fun build(): StopToolRequest =
            StopToolRequest(channelId, force, timeoutSeconds)
    }
}

fun StopToolRequest(block: StopToolRequest.Builder.() -> Unit): StopToolRequest {
  return StopToolRequest.Builder().apply(block).build()
}
