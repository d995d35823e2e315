/*
 * Models the `launch_timeout` tool error cause as a serializable value with no fields, so every
 * instance equals every other. The top-level factory of the same name creates a Builder, runs the
 * caller's block on it, then builds the instance.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tool error cause reported as `launch_timeout`.
 */
@Serializable
@SerialName("launch_timeout")
public class ToolErrorLaunchTimeout() : ToolErrorCause {
    override fun toString(): String = buildString {
        append("ToolErrorLaunchTimeout(")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolErrorLaunchTimeout) return false
        return true
    }

    override fun hashCode(): Int = "ToolErrorLaunchTimeout".hashCode()

    public class Builder {
        internal fun build(): ToolErrorLaunchTimeout = ToolErrorLaunchTimeout()
    }
}

public fun ToolErrorLaunchTimeout(block: ToolErrorLaunchTimeout.Builder.() -> Unit): ToolErrorLaunchTimeout {
    val builder = ToolErrorLaunchTimeout.Builder()
    // The Builder has no properties, so the block cannot change the result.
    builder.block()
    return builder.build()
}
