/*
 * Models a Root variant identified only by a path string, with a builder DSL for construction;
 * equals, hashCode and toString all derive from that single path.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * When serialized polymorphically as Root, the JSON carries "type":"local" beside path, e.g.
 * {"type":"local","path":"x"}.
 */
@Serializable
@SerialName("local")
@JsonClassDiscriminator("type")
internal class LocalRoot(
    @SerialName("path")
    val path: String,
) : Root {
    override fun toString(): String = buildString {
        append("LocalRoot(")
        append("path=$path")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalRoot) return false
        if (path != other.path) return false
        return true
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    class Builder {
        /**
         * This must be set in the builder block, or build throws
         * UninitializedPropertyAccessException.
         */
        lateinit var path: String

        internal fun build(): LocalRoot {
            return LocalRoot(
                path = path,
            )
        }
    }
}

internal fun LocalRoot(block: LocalRoot.Builder.() -> Unit): LocalRoot = LocalRoot.Builder().apply(block).build()
