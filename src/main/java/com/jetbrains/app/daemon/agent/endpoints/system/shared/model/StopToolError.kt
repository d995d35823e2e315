/*
 * Models a serializable stop-tool failure as a StopToolResponse named "error" for polymorphic
 * encoding, with an optional stacktrace and cause; code in the same module fills a Builder and
 * builds it.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("error")
data class StopToolError(
    @SerialName("message")
    val message: String,
    @SerialName("stacktrace")
    val stacktrace: String? = null,
    @SerialName("cause")
    val cause: ToolErrorCause? = null
) : StopToolResponse {

    class Builder {
        /**
         * Must be assigned before build, or reading it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var message: String
        var stacktrace: String? = null
        var cause: ToolErrorCause? = null

        internal fun build(): StopToolError =
            StopToolError(message, stacktrace, cause)
    }
}

public fun StopToolError(block: StopToolError.Builder.() -> Unit): StopToolError =
    StopToolError.Builder().apply(block).build()
