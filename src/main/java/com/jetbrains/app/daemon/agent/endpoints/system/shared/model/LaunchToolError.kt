/*
 * Models the error variant of LaunchToolResponse, serialized under the name "error" with the
 * "type" discriminator. Equality, hashing and text output cover all three fields. Builder gathers
 * fields by mutation, and build() then creates the immutable instance.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Error response from tool execution.
 *
 * @property message Human-readable error message
 * @property stacktrace Full stack trace for debugging, or null
 * @property cause Structured error cause, or null
 */
@Serializable
@SerialName("error")
@JsonClassDiscriminator("type")
public class LaunchToolError(
    @SerialName("message")
    public val message: String,
    @SerialName("stacktrace")
    public val stacktrace: String? = null,
    @SerialName("cause")
    public val cause: ToolErrorCause? = null
) : LaunchToolResponse {

    /**
     * Includes the full stacktrace text, and null fields print as "null".
     */
    override fun toString(): String = buildString {
        append("LaunchToolError(")
        append("message=$message, ")
        append("stacktrace=$stacktrace, ")
        append("cause=$cause")
        append(")")
    }

    /**
     * Fields are compared in order, so two errors with the same message but different stacktraces
     * are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LaunchToolError) return false
        if (message != other.message) return false
        if (stacktrace != other.stacktrace) return false
        if (cause != other.cause) return false
        return true
    }

    /**
     * Null fields contribute 0, matching equals, which treats two nulls as equal.
     */
    override fun hashCode(): Int {
        var result = message.hashCode()
        result = 31 * result + (stacktrace?.hashCode() ?: 0)
        result = 31 * result + (cause?.hashCode() ?: 0)
        return result
    }

    /**
     * Builder for LaunchToolError.
     */
    public class Builder {
        /**
         * Human-readable error message. Required.
         */
        public lateinit var message: String

        /**
         * Full stack trace (optional).
         */
        public var stacktrace: String? = null

        /**
         * Structured error cause (optional).
         */
        public var cause: ToolErrorCause? = null

        /**
         * If message was never assigned, reading the lateinit property throws
         * UninitializedPropertyAccessException. Unset optional fields stay null.
         */
        internal fun build(): LaunchToolError {
            return LaunchToolError(
                message = message,
                stacktrace = stacktrace,
                cause = cause
            )
        }
    }
}

fun LaunchToolError(block: LaunchToolError.Builder.() -> Unit): LaunchToolError {
    return LaunchToolError.Builder().apply(block).build()
}
