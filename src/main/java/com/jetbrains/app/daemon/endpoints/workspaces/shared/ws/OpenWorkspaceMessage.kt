/*
 * Models the outcome of opening a workspace as a sealed set of messages: success, an error
 * carrying an OpenError, or Unknown keeping raw JSON, all encoded through
 * OpenWorkspaceMessageSerializer.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = OpenWorkspaceMessageSerializer::class)
sealed interface OpenWorkspaceMessage {
    @Serializable
    @SerialName("success")
    data object OpenWorkspaceSuccess : OpenWorkspaceMessage

    @Serializable
    @SerialName("error")
    data class OpenWorkspaceError(
        @Serializable(with = OpenErrorSerializer::class)
        val error: OpenError,
    ) : OpenWorkspaceMessage

    /**
     * Unknown holds the JSON object of any message whose discriminator the serializer does not
     * recognise.
     */
    @Serializable(with = OpenWorkspaceMessageUnknownSerializer::class)
    @SerialName("unknown")
    data class Unknown(val data: JsonObject) : OpenWorkspaceMessage
}
