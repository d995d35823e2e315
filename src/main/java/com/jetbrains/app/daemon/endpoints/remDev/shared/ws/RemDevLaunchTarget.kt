package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where the IDE is launched: on a registered SSH connection, or in the environment of a workspace. */
@Serializable
sealed interface RemDevLaunchTarget {
    @Serializable
    @SerialName("ssh")
    data class SshTarget(val connectionHandle: String, val projectPath: String) : RemDevLaunchTarget

    @Serializable
    @SerialName("workspace")
    data class WorkspaceTarget(val workspaceId: String) : RemDevLaunchTarget
}
