/*
 * Models a field-less success reply as a StopToolResponse variant, serialized with "success" under
 * the "type" discriminator and built by the StopToolSuccess { } function through an empty Builder.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("success")
@JsonClassDiscriminator("type")
class StopToolSuccess internal constructor(
) : StopToolResponse {
    class Builder {
        internal fun build(): StopToolSuccess = StopToolSuccess(
        )
    }

    override fun toString(): String = "StopToolSuccess(" +
            ")"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StopToolSuccess) return false

        return true
    }

    /**
     * Any two instances are equal, so the hash is a constant taken from the class name to stay
     * consistent with equals.
     */
    override fun hashCode(): Int = "StopToolSuccess".hashCode()
}

fun StopToolSuccess(block: StopToolSuccess.Builder.() -> Unit): StopToolSuccess =
        StopToolSuccess.Builder().apply(block).build()
