/*
 * Serializable error variant of StartToolOperationResponse, tagged "error", carrying a message
 * plus optional stacktrace and cause. Equality and hashing compare all three fields. The nested
 * Builder is filled inside a lambda by the top-level factory function, which then calls build().
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Error response wrapping the failure produced by a tool operation. */
@Serializable
@SerialName("error")
public class StartToolOperationError(
	/** Human-readable error description. */
	public val message: String,
	/** Optional stack trace of the failure. */
	public val stacktrace: String? = null,
	/** Optional cause describing the failure. */
	public val cause: ToolErrorCause? = null,
) : StartToolOperationResponse {
	override fun toString(): String = buildString {
		append("StartToolOperationError(")
		append("message=$message, ")
		append("stacktrace=$stacktrace, ")
		append("cause=$cause")
		append(")")
	}

	/**
	 * Two instances are equal only when message, stacktrace and cause all match, with nulls equal
	 * to nulls.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is StartToolOperationError) return false

		if (message != other.message) return false
		if (stacktrace != other.stacktrace) return false
		if (cause != other.cause) return false

		return true
	}

	override fun hashCode(): Int {
		var result = message.hashCode()
		// A null field adds 0, so with both optionals null the result is 31 * 31 *
		// message.hashCode().
		result = 31 * result + (stacktrace?.hashCode() ?: 0)
		result = 31 * result + (cause?.hashCode() ?: 0)
		return result
	}

	public class Builder {
		/**
		 * This must be assigned before build(), or reading the lateinit property throws
		 * UninitializedPropertyAccessException.
		 */
		public lateinit var message: String
		public var stacktrace: String? = null
		public var cause: ToolErrorCause? = null

		internal fun build(): StartToolOperationError =
			StartToolOperationError(message = message, stacktrace = stacktrace, cause = cause)
	}
}

/** Creates an error response describing a failed tool operation. */
public fun StartToolOperationError(block: StartToolOperationError.Builder.() -> Unit):
		StartToolOperationError = StartToolOperationError.Builder().apply(block).build()
