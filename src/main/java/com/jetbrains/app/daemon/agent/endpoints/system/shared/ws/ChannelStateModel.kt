/*
 * Models a channel's state as a closed set of eleven singleton states plus Unknown, which carries
 * raw JSON. The whole hierarchy is serialized through ChannelStateModelSerializer rather than
 * kotlinx's default sealed-class polymorphism.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = ChannelStateModelSerializer::class)
sealed interface ChannelStateModel {
    /**
     * Each object's SerialName is the label it is serialized under, so renaming the Kotlin object
     * leaves its wire name unchanged.
     */
    @Serializable
    @SerialName("NoMessage")
    data object NoMessage : ChannelStateModel

    @Serializable
    @SerialName("Downloading")
    data object Downloading : ChannelStateModel

    @Serializable
    @SerialName("Installing")
    data object Installing : ChannelStateModel

    @Serializable
    @SerialName("Restarting")
    data object Restarting : ChannelStateModel

    @Serializable
    @SerialName("Configuring")
    data object Configuring : ChannelStateModel

    @Serializable
    @SerialName("Verifying")
    data object Verifying : ChannelStateModel

    @Serializable
    @SerialName("ApplyingPatches")
    data object ApplyingPatches : ChannelStateModel

    @Serializable
    @SerialName("Uninstalling")
    data object Uninstalling : ChannelStateModel

    @Serializable
    @SerialName("Unpacking")
    data object Unpacking : ChannelStateModel

    @Serializable
    @SerialName("Cancelling")
    data object Cancelling : ChannelStateModel

    @Serializable
    @SerialName("UpdateBlocked")
    data object UpdateBlocked : ChannelStateModel

    /**
     * Unknown keeps the JsonObject it was built from and is serialized by its own
     * ChannelStateModelUnknownSerializer.
     */
    @Serializable(with = ChannelStateModelUnknownSerializer::class)
    @SerialName("unknown")
    data class Unknown(
        val data: JsonObject,
    ) : ChannelStateModel
}
