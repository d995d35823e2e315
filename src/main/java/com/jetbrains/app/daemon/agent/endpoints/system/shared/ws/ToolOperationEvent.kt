/*
 * Models the events a tool operation can report: state updates with optional progress, completion,
 * errors with an optional cause, and an arbitrary JSON object. Each variant carries a serial name,
 * and the whole hierarchy is encoded and decoded through a custom serializer.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorCause
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Any ToolOperationEvent is encoded and decoded through ToolOperationEventSerializer, not through
 * the plugin-generated sealed-class serializer.
 */
@Serializable(with = ToolOperationEventSerializer::class)
public sealed interface ToolOperationEvent {
    /**
     * toolId, version, buildNumber and progress may all be null.
     */
    @Serializable
    @SerialName("state")
    public data class ToolOperationStateUpdate(
        val channelId: String,
        val toolId: String?,
        val version: String?,
        val buildNumber: String?,
        val state: ChannelStateModel,
        val progress: Double?,
    ) : ToolOperationEvent

    @Serializable
    @SerialName("finished")
    public data class ToolOperationFinished(
        val channelId: String,
        val toolId: String?,
        val version: String?,
        val buildNumber: String?,
    ) : ToolOperationEvent

    /**
     * Unlike the other variants, an error has no channelId, so its own fields cannot tie it to a
     * channel.
     */
    @Serializable
    @SerialName("error")
    public data class ToolOperationError(
        val error: String,
        val stacktrace: String?,
        val cause: ToolErrorCause?,
    ) : ToolOperationEvent

    /**
     * Keeps the whole payload as a JsonObject and uses its own serializer.
     */
    @Serializable(with = ToolOperationEventUnknownSerializer::class)
    @SerialName("unknown")
    public data class Unknown(val data: JsonObject) : ToolOperationEvent
}
