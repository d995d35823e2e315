/*
 * Reports whether a tool is running; kotlinx serialization tags each variant by its SerialName.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolStatus {
    @Serializable
    @SerialName("running")
    data class Running(val link: String?, val openProjects: List<String>) : ToolStatus

    @Serializable
    @SerialName("notRunning")
    data object NotRunning : ToolStatus
}
