/*
 * Models an error cause with no data, serialized under the name "verification_failed", so the type
 * alone carries the meaning. Every instance equals every other, and hashCode returns a constant to
 * match that equality.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("verification_failed")
@JsonClassDiscriminator("code")
public class ToolErrorVerificationFailed() : ToolErrorCause {
    override fun toString(): String = buildString {
        append("ToolErrorVerificationFailed(")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class is final by default, so this check passes only for instances of this exact
        // type.
        if (other !is ToolErrorVerificationFailed) return false
        return true
    }

    // No fields, so every instance hashes alike.
    override fun hashCode(): Int = "ToolErrorVerificationFailed".hashCode()

    @Suppress("DuplicatedCode")
    public class Builder {
        internal fun build(): ToolErrorVerificationFailed = ToolErrorVerificationFailed(
        )
    }
}

/**
 * Builder function for [ToolErrorVerificationFailed] instances.
 */
@Suppress("DuplicatedCode")
public fun ToolErrorVerificationFailed(block: ToolErrorVerificationFailed.Builder.() -> Unit): ToolErrorVerificationFailed {
    // Builder has no properties, so the block cannot affect the result; each call returns a new,
    // equal instance.
    return ToolErrorVerificationFailed.Builder().apply(block).build()
}
