/*
 * Carries a shutdown reason and the token of the requesting process, with a builder DSL for making
 * one. The top-level ShutdownRequest { } function applies the block to a fresh Builder and then
 * builds it. If the block leaves reason unset, build throws UninitializedPropertyAccessException;
 * the token defaults to null.
 */
package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

/** Asks the daemon to exit, e.g. for an update; [requesterProcessToken] names the asking process. */
@Serializable
class ShutdownRequest(
    val reason: String,
    val requesterProcessToken: String?,
) {
    override fun toString(): String = "ShutdownRequest(reason=$reason, requesterProcessToken=$requesterProcessToken)"

    class Builder {
        lateinit var reason: String
        var requesterProcessToken: String? = null

        internal fun build(): ShutdownRequest = ShutdownRequest(reason = reason, requesterProcessToken = requesterProcessToken)
    }
}

fun ShutdownRequest(block: ShutdownRequest.Builder.() -> Unit): ShutdownRequest = ShutdownRequest.Builder().apply(block).build()
