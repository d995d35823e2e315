/*
 * Lists the states of a remote IDE channel as a sealed interface of data objects, so a client can
 * match them exhaustively. Each object's serial name equals its class name, and that name is the
 * type value the JSON carries, so renaming a class without its @SerialName leaves the wire form
 * unchanged.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The state of a remote IDE's channel while the agent installs or updates it. */
@Serializable
sealed interface DaemonChannelStateModel {
    /**
     * These serial names are plain class names, unlike the kebab-case names of the other messages
     * in this API.
     */
    @Serializable @SerialName("NoMessage") data object NoMessage : DaemonChannelStateModel
    @Serializable @SerialName("Downloading") data object Downloading : DaemonChannelStateModel
    @Serializable @SerialName("Installing") data object Installing : DaemonChannelStateModel
    @Serializable @SerialName("Restarting") data object Restarting : DaemonChannelStateModel
    @Serializable @SerialName("Configuring") data object Configuring : DaemonChannelStateModel
    @Serializable @SerialName("Verifying") data object Verifying : DaemonChannelStateModel
    @Serializable @SerialName("ApplyingPatches") data object ApplyingPatches : DaemonChannelStateModel
    @Serializable @SerialName("Uninstalling") data object Uninstalling : DaemonChannelStateModel
    @Serializable @SerialName("Unpacking") data object Unpacking : DaemonChannelStateModel
    @Serializable @SerialName("Cancelling") data object Cancelling : DaemonChannelStateModel
}
