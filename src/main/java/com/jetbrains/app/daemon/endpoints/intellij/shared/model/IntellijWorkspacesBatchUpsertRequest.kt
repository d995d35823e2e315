/*
 * Describes the JSON body of a batch workspace upsert and the entry type it is made of.
 */
package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Workspaces an IDE registers at once, each by its root path.
 */
@Serializable
data class IntellijWorkspacesBatchUpsertRequest(
    @SerialName("workspaces") val workspaces: List<IntellijWorkspaceUpsert>,
)

/**
 * Only path and title are required; productCodes and lastModified may be omitted and then decode
 * as null.
 */
@Serializable
data class IntellijWorkspaceUpsert(
    @SerialName("path") val path: String,
    @SerialName("title") val title: String,
    @SerialName("productCodes") val productCodes: List<String>? = null,
    @SerialName("lastModified") val lastModified: Long? = null,
)
