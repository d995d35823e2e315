/*
 * Describes one tool with its channel, id, build number, running state and optional name and
 * version, in a serializable form. Code outside the module gets instances only through ToolInfo {
 * }, which fills a Builder and then calls build(). equals, hashCode and toString all cover the
 * same six fields.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlin.properties.Delegates
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ToolInfo internal constructor(
    @SerialName("channelId")
    public val channelId: String,
    @SerialName("toolId")
    public val toolId: String,
    @SerialName("buildNumber")
    public val buildNumber: String,
    @SerialName("isRunning")
    public val isRunning: Boolean,
    @SerialName("toolName")
    public val toolName: String? = null,
    @SerialName("versionName")
    public val versionName: String? = null,
) {
    class Builder {
        /**
         * lateinit: if the block leaves channelId, toolId or buildNumber unset, reading it in
         * build() throws UninitializedPropertyAccessException.
         */
        public lateinit var channelId: String

        public lateinit var toolId: String

        public lateinit var buildNumber: String

        /**
         * Delegates.notNull gives no default, so build() throws IllegalStateException unless the
         * block assigns isRunning, even to false.
         */
        public var isRunning: Boolean by Delegates.notNull()

        /**
         * Optional: if the block leaves toolName or versionName unset, build() passes null to the
         * constructor.
         */
        public var toolName: String? = null

        public var versionName: String? = null

        internal fun build(): ToolInfo = ToolInfo(
            channelId = channelId,
            toolId = toolId,
            buildNumber = buildNumber,
            isRunning = isRunning,
            toolName = toolName,
            versionName = versionName,
        )
    }

    override fun toString(): String = "ToolInfo(" +
            "channelId=$channelId, " +
            "toolId=$toolId, " +
            "buildNumber=$buildNumber, " +
            "isRunning=$isRunning, " +
            "toolName=$toolName, " +
            "versionName=$versionName" +
            ")"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolInfo) return false

        if (channelId != other.channelId) return false
        if (toolId != other.toolId) return false
        if (buildNumber != other.buildNumber) return false
        if (isRunning != other.isRunning) return false
        if (toolName != other.toolName) return false
        if (versionName != other.versionName) return false

        return true
    }

    /**
     * Folds the fields in the same order that equals compares them, multiplying by 31 at each
     * step, and a null optional adds 0; for example, after two steps the result is 31 *
     * channelId.hashCode() + toolId.hashCode().
     */
    override fun hashCode(): Int {
        var result = channelId.hashCode()
        result = 31 * result + toolId.hashCode()
        result = 31 * result + buildNumber.hashCode()
        result = 31 * result + isRunning.hashCode()
        result = 31 * result + (toolName?.hashCode() ?: 0)
        result = 31 * result + (versionName?.hashCode() ?: 0)
        return result
    }
}

fun ToolInfo(block: ToolInfo.Builder.() -> Unit): ToolInfo = ToolInfo.Builder().apply(block).build()
