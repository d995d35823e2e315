/*
 * Holds nullable light-theme and dark-theme image ids for a project icon.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

@Serializable
data class ProjectIcon(
    val lightImageId: String?,
    val darkImageId: String?
)
