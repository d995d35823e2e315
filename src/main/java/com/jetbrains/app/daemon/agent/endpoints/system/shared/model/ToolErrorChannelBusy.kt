/*
 * Carries a busy-channel error cause holding one status string, which kotlinx.serialization writes
 * under the serial name "channel_busy". Equality, hashing and toString all depend only on status.
 * Callers build instances through the top-level lambda function, which fills a Builder and then
 * calls its internal build.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("channel_busy")
@JsonClassDiscriminator("code")
class ToolErrorChannelBusy(
    @SerialName("status")
    val status: String,
) : ToolErrorCause {
    override fun toString(): String = buildString {
        append("ToolErrorChannelBusy(")
        append("status=$status")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolErrorChannelBusy) return false
        if (status != other.status) return false
        return true
    }

    override fun hashCode(): Int {
        return status.hashCode()
    }

    class Builder {
        /**
         * If the configuring lambda never assigns this, build throws
         * UninitializedPropertyAccessException instead of creating an instance without a status.
         */
        lateinit var status: String

        internal fun build(): ToolErrorChannelBusy = ToolErrorChannelBusy(status)
    }
}

/** Builds a [ToolErrorChannelBusy] by configuring a [ToolErrorChannelBusy.Builder]. */
fun ToolErrorChannelBusy(block: ToolErrorChannelBusy.Builder.() -> Unit): ToolErrorChannelBusy {
    val builder = ToolErrorChannelBusy.Builder()
    builder.block()
    return builder.build()
}
