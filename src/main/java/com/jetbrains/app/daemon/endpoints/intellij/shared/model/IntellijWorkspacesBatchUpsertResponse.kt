/*
 * Carries the ids returned by a batch workspace upsert, with a builder function for block-style
 * construction; leaving ids unset makes build throw UninitializedPropertyAccessException.
 */
package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntellijWorkspacesBatchUpsertResponse(
    @SerialName("ids") val ids: List<String>,
) {
    class Builder {
        lateinit var ids: List<String>

        internal fun build() = IntellijWorkspacesBatchUpsertResponse(ids)
    }
}

fun IntellijWorkspacesBatchUpsertResponse(block: IntellijWorkspacesBatchUpsertResponse.Builder.() -> Unit) =
    IntellijWorkspacesBatchUpsertResponse.Builder().apply(block).build()
