/*
 * Serializable request carrying a list of image ids, compared and hashed by that list, and built
 * through a builder via the top-level ImagesRequest function.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.properties.Delegates

@Serializable
class ImagesRequest (
    @SerialName(value = "ids") public val ids: List<String>,
) {
    public override fun toString(): String = buildString {
        append("ImagesRequest(")
        append("ids=$ids")
        append(")")
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImagesRequest) return false

        // List equality is order-sensitive, so ids [a, b] and [b, a] are not equal.
        if (ids != other.ids) return false

        return true
    }

    public override fun hashCode(): Int {
        return ids.hashCode()
    }

    public class Builder {
        /**
         * Delegates.notNull makes build throw IllegalStateException when ids was never assigned.
         */
        public var ids: List<String> by Delegates.notNull()

        internal fun build(): ImagesRequest = ImagesRequest(
            ids = ids,
        )
    }
}

/*
 * Builds an ImagesRequest by applying a configuration block to a fresh builder.
 */
public fun ImagesRequest(block: ImagesRequest.Builder.() -> Unit): ImagesRequest =
    ImagesRequest.Builder().apply(block).build()
