/*
 * Describes why preparing or launching the IDE failed, sent inside the error message of the
 * prepare-and-launch socket. Two cases carry no data; the backend cases each carry a message and
 * tell by serial name which backend step failed (install, stop, update or launch), and generic
 * carries a message for the rest.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface LaunchError {
    @Serializable
    @SerialName("workspace-not-found")
    data object WorkspaceNotFoundError : LaunchError

    @Serializable
    @SerialName("agent-terminated")
    data object AgentTerminated : LaunchError

    @Serializable
    @SerialName("generic")
    data class GenericLaunchError(val message: String) : LaunchError

    @Serializable
    @SerialName("backend-install")
    data class BackendInstallError(val message: String) : LaunchError

    @Serializable
    @SerialName("backend-stop")
    data class BackendStopError(val message: String) : LaunchError

    @Serializable
    @SerialName("backend-update")
    data class BackendUpdateError(val message: String) : LaunchError

    @Serializable
    @SerialName("backend-launch")
    data class BackendLaunchError(val message: String) : LaunchError
}
