/*
 * Wraps the installed tools as a serializable list under the key "tools", with value equality and
 * a Builder whose tools must be set before build.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the installed tools response. Every item of the list represents one tool.
 */
@Serializable
public class InstalledToolsResponse(
    @SerialName("tools")
    public val tools: List<ToolInfo>
) {
    override fun toString(): String = buildString {
        append("InstalledToolsResponse(")
        append("tools=$tools")
        append(")")
    }

    /**
     * Same-reference check short-circuits; otherwise equal only when both tools lists match in
     * order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InstalledToolsResponse) return false
        if (tools != other.tools) return false
        return true
    }

    /**
     * Derived only from tools, consistent with equals.
     */
    override fun hashCode(): Int {
        return tools.hashCode()
    }

    @Suppress("DEPRECATION")
    public class Builder() {
        /**
         * Build fails with UninitializedPropertyAccessException if this is never assigned.
         */
        public lateinit var tools: List<ToolInfo>

        /**
         * Internal, so outside the module a Builder cannot produce a response directly.
         */
        internal fun build(): InstalledToolsResponse = InstalledToolsResponse(
            tools = tools,
        )
    }
}

fun InstalledToolsResponse(block: InstalledToolsResponse.Builder.() -> Unit): InstalledToolsResponse {
    return InstalledToolsResponse.Builder().apply(block).build()
}
