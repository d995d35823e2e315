/*
 * Models the `extraction_failed` tool error cause as a serializable value with no fields. Its
 * equality and hash treat all instances as one value, and the top-level function of the same name
 * builds an instance through an empty Builder.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tool error cause reported as `extraction_failed`.
 */
@Serializable
@SerialName("extraction_failed")
public class ToolErrorExtractionFailed() : ToolErrorCause {
    override fun toString(): String = buildString {
        append("ToolErrorExtractionFailed(")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolErrorExtractionFailed) return false
        // This is reached for any other instance of the class, so all instances compare equal.
        return true
    }

    /**
     * The hash is a constant, so equal instances always hash alike.
     */
    override fun hashCode(): Int = "ToolErrorExtractionFailed".hashCode()

    public class Builder {
        internal fun build(): ToolErrorExtractionFailed = ToolErrorExtractionFailed()
    }
}

public fun ToolErrorExtractionFailed(block: ToolErrorExtractionFailed.Builder.() -> Unit): ToolErrorExtractionFailed {
    val builder = ToolErrorExtractionFailed.Builder()
    builder.block()
    return builder.build()
}
