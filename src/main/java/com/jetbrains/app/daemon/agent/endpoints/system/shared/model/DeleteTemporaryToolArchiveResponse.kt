/*
 * Serializable response reporting whether the archive was deleted, with a mutable builder that
 * produces it.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlin.properties.Delegates

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteTemporaryToolArchiveResponse(
    /** Whether the archive was deleted. */
    @SerialName("deleted")
    val deleted: Boolean,
) {
    class Builder {
        /**
         * Delegates.notNull makes reading an unassigned value throw IllegalStateException, so
         * build fails unless deleted was set.
         */
        var deleted: Boolean by Delegates.notNull()

        internal fun build(): DeleteTemporaryToolArchiveResponse = DeleteTemporaryToolArchiveResponse(deleted)
    }
}

/*
 * Runs the caller's block on a fresh builder and builds the response; deleted must be assigned.
 */
fun DeleteTemporaryToolArchiveResponse(block: DeleteTemporaryToolArchiveResponse.Builder.() -> Unit): DeleteTemporaryToolArchiveResponse {
    val builder = DeleteTemporaryToolArchiveResponse.Builder()
    return builder.apply(block).build()
}
