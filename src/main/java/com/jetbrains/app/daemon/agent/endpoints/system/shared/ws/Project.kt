/*
 * Models a project entry as a sealed choice between a typed IntelliJ project record and an Unknown
 * variant carrying raw JSON.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = ProjectSerializer::class)
sealed interface Project {
    @Serializable
    @SerialName("intellij")
    data class IntellijProject(
        val name: String,
        val icon: ProjectIcon,
        val location: String,
        val path: String,
        val productCodes: List<String>,
        val lastModified: Long
    ) : Project

    /**
     * Holds the whole JSON object, so entries outside the typed schema are kept intact.
     */
    @Serializable(ProjectUnknownSerializer::class)
    @SerialName("unknown")
    data class Unknown(
        val data: JsonObject
    ) : Project
}
