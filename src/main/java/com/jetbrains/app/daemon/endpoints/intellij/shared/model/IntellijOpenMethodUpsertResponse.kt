/*
 * Carries the id answered for an upserted open method, with a builder function for block-style
 * construction; calling it without setting id throws UninitializedPropertyAccessException.
 */
package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntellijOpenMethodUpsertResponse(
    @SerialName("id") val id: String,
) {
    class Builder {
        lateinit var id: String

        internal fun build() = IntellijOpenMethodUpsertResponse(id)
    }
}

fun IntellijOpenMethodUpsertResponse(block: IntellijOpenMethodUpsertResponse.Builder.() -> Unit) =
    IntellijOpenMethodUpsertResponse.Builder().apply(block).build()
