/*
 * Models tool-operation responses as a sealed hierarchy, so kotlinx.serialization encodes each
 * variant tagged with its SerialName and decodes the tag back to the matching class.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorCause
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolOperationResponse {

    /**
     * The state field is encoded through ChannelStateModelSerializer instead of default
     * serialization, and progress may be null.
     */
    @Serializable
    @SerialName(value = "state")
    data class ToolOperationStateUpdate(
        val channelId: String,
        val toolId: String?,
        val version: String?,
        val buildNumber: String?,
        @Serializable(with = ChannelStateModelSerializer::class)
        val state: ChannelStateModel,
        val progress: Double?,
    ) : ToolOperationResponse

    @Serializable
    @SerialName(value = "finished")
    data class ToolOperationFinished(
        val channelId: String,
        val toolId: String?,
        val version: String?,
        val buildNumber: String?,
    ) : ToolOperationResponse

    /**
     * Unlike the other variants, an error carries no channelId, so the message itself names no
     * channel.
     */
    @Serializable
    @SerialName(value = "error")
    data class ToolOperationError(
        val error: String,
        val stacktrace: String?,
        val cause: ToolErrorCause?,
    ) : ToolOperationResponse

    companion object
}
