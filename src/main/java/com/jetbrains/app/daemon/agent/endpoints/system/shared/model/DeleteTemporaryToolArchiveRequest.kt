/*
 * Serializable request naming one archive path, with a mutable builder that produces it.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteTemporaryToolArchiveRequest(
    /**
     * Path to the archive file to delete.
     */
    @SerialName("archivePath")
    val archivePath: String,
) {
    class Builder {
        /**
         * Left unset, build throws UninitializedPropertyAccessException when it reads this.
         */
        lateinit var archivePath: String

        internal fun build(): DeleteTemporaryToolArchiveRequest = DeleteTemporaryToolArchiveRequest(archivePath)
    }
}

/*
 * Runs the caller's block on a fresh builder, then builds the request; an unset path throws.
 */
fun DeleteTemporaryToolArchiveRequest(block: DeleteTemporaryToolArchiveRequest.Builder.() -> Unit): DeleteTemporaryToolArchiveRequest {
    val builder = DeleteTemporaryToolArchiveRequest.Builder()
    return builder.apply(block).build()
}
