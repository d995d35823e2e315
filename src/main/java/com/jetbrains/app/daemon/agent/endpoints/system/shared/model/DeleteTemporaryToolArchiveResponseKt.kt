/*
 * Runs the caller's block on a fresh builder and builds the response; deleted must be assigned.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun DeleteTemporaryToolArchiveResponse(block: DeleteTemporaryToolArchiveResponse.Builder.() -> Unit): DeleteTemporaryToolArchiveResponse {
    val builder = DeleteTemporaryToolArchiveResponse.Builder()
    return builder.apply(block).build()
}
