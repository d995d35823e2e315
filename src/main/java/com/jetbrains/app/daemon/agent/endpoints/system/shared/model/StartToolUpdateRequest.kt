/*
 * Models a serializable request holding a channel ID and build number, assembled through a mutable
 * builder.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StartToolUpdateRequest(@SerialName("channelId") val channelId: String, @SerialName("buildNumber") val buildNumber: String) {

    class Builder {
        lateinit var channelId: String
        lateinit var buildNumber: String

        /**
         * Both fields must be assigned first, or reading an unset one throws
         * UninitializedPropertyAccessException.
         */
        internal fun build(): StartToolUpdateRequest {
            return StartToolUpdateRequest(channelId, buildNumber)
        }

    }
}

/*
 * Offers a DSL entry point that runs the given block on a fresh builder and then builds the
 * request.
 */
/**
 * Creates an instance of [StartToolUpdateRequest] by configuring a [StartToolUpdateRequest.Builder]
 */
fun StartToolUpdateRequest(block: StartToolUpdateRequest.Builder.() -> Unit): StartToolUpdateRequest {
    return StartToolUpdateRequest.Builder().apply(block).build()
}
