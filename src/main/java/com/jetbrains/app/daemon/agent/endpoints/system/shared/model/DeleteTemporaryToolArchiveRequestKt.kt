/*
 * Runs the caller's block on a fresh builder, then builds the request; an unset path throws.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

fun DeleteTemporaryToolArchiveRequest(block: DeleteTemporaryToolArchiveRequest.Builder.() -> Unit): DeleteTemporaryToolArchiveRequest {
    val builder = DeleteTemporaryToolArchiveRequest.Builder()
    return builder.apply(block).build()
}
