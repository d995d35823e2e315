/*
 * Models an error cause that carries only an optional free-text reason, serialized under the name
 * "unclassified" with the value in a "reason" field. Equality, hashing and toString are written by
 * hand and depend only on reason; instances come from the constructor or from the top-level
 * builder function.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("unclassified")
@JsonClassDiscriminator("code")
public class ToolErrorUnclassified(
    @SerialName("reason")
    val reason: String? = null,
) : ToolErrorCause {
    override fun toString(): String = buildString {
        append("ToolErrorUnclassified(")
        append("reason=$reason")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolErrorUnclassified) return false
        if (reason != other.reason) return false
        return true
    }

    override fun hashCode(): Int {
        // A null reason hashes to 0, so all reason-less instances share one hash, as equals
        // requires.
        return reason?.hashCode() ?: 0
    }

    @Suppress("DuplicatedCode")
    public class Builder {
        public var reason: String? = null

        internal fun build(): ToolErrorUnclassified = ToolErrorUnclassified(
            reason = reason,
        )
    }
}

/**
 * Builder function for [ToolErrorUnclassified] instances.
 */
@Suppress("DuplicatedCode")
public fun ToolErrorUnclassified(block: ToolErrorUnclassified.Builder.() -> Unit): ToolErrorUnclassified {
    // The block sets reason on a fresh Builder, and build copies it into a new instance; an empty
    // block leaves reason null.
    return ToolErrorUnclassified.Builder().apply(block).build()
}
