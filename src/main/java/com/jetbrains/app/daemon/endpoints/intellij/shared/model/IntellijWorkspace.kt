/*
 * Defines the workspace record the IntelliJ API returns, with a mutable builder and a same-named
 * factory function, so convert can fill fields by assignment inside a block.
 */
package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntellijWorkspace(
    @SerialName("id") val id: String,
    @SerialName("title") val title: String,
    @SerialName("location") val location: String,
    @SerialName("path") val path: String,
    @SerialName("environmentName") val environmentName: String,
    @SerialName("providerName") val providerName: String,
    @SerialName("productCodes") val productCodes: List<String>,
    @SerialName("branch") val branch: String? = null,
    @SerialName("lastModified") val lastModified: Long? = null,
) {
    class Builder {
        /**
         * All seven lateinit fields must be set before build, since build reads each one and an
         * unset one throws UninitializedPropertyAccessException.
         */
        lateinit var id: String
        lateinit var title: String
        lateinit var location: String
        lateinit var path: String
        lateinit var environmentName: String
        lateinit var providerName: String
        lateinit var productCodes: List<String>
        /**
         * Branch and lastModified default to null and may be left unset.
         */
        var branch: String? = null
        var lastModified: Long? = null

        internal fun build() =
            IntellijWorkspace(id, title, location, path, environmentName, providerName, productCodes, branch, lastModified)
    }
}

fun IntellijWorkspace(block: IntellijWorkspace.Builder.() -> Unit): IntellijWorkspace =
    IntellijWorkspace.Builder().apply(block).build()
