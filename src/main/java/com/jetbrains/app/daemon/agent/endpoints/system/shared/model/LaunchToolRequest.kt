/*
 * Holds a request with one required channel id and four optional launch settings, and it can be
 * serialized. Callers build it through the top-level `LaunchToolRequest { ... }` function, which
 * creates a Builder, runs the block on it and then calls `build()`. `equals` and `hashCode` cover
 * all five fields, so two requests with the same values are interchangeable.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName values fix the wire keys. Each optional field has a null default, so decoding
 * succeeds when those keys are absent.
 */
@Serializable
class LaunchToolRequest internal constructor(
    @property:SerialName(value = "channelId") public val channelId: String,
    @property:SerialName(value = "toolId") public val toolId: String? = null,
    @property:SerialName(value = "projectPath") public val projectPath: String? = null,
    @property:SerialName(value = "launchArguments") public val launchArguments: List<String>? = null,
    @property:SerialName(value = "runAs") public val runAs: RunAsMode? = null,
) {
    public class Builder internal constructor() {
        /**
         * The block must assign this value. If it is never set, reading it in `build()` throws
         * UninitializedPropertyAccessException.
         */
        public lateinit var channelId: String

        public var toolId: String? = null

        public var projectPath: String? = null

        public var launchArguments: List<String>? = null

        public var runAs: RunAsMode? = null

        internal fun build(): LaunchToolRequest = LaunchToolRequest(channelId, toolId, projectPath, launchArguments,
                runAs)
    }

    public override fun toString(): String = buildString {
        append("LaunchToolRequest(")
            append("channelId=$channelId, ")
            append("toolId=$toolId, ")
            append("projectPath=$projectPath, ")
            append("launchArguments=$launchArguments, ")
            append("runAs=$runAs")
        append(")")
    }

    /**
     * Lists are compared element by element, and two null fields count as equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is LaunchToolRequest) {
            return false
        }

        if (channelId != other.channelId) {
            return false
        }

        if (toolId != other.toolId) {
            return false
        }

        if (projectPath != other.projectPath) {
            return false
        }

        if (launchArguments != other.launchArguments) {
            return false
        }

        if (runAs != other.runAs) {
            return false
        }

        return true
    }

    public override fun hashCode(): Int {
        var result = channelId.hashCode()
        // A null field adds 0. So when all optional fields are null, the result is
        // channelId.hashCode() multiplied by 31^4.
        result = 31 * result + (toolId?.hashCode() ?: 0)
        result = 31 * result + (projectPath?.hashCode() ?: 0)
        result = 31 * result + (launchArguments?.hashCode() ?: 0)
        result = 31 * result + (runAs?.hashCode() ?: 0)
        return result
    }

    public companion object
}

/**
 * The function shares the class name, so call sites read like a constructor that takes a
 * configuration block.
 */
public fun LaunchToolRequest(block: LaunchToolRequest.Builder.() -> Unit): LaunchToolRequest =
    LaunchToolRequest.Builder().apply(block).build()
