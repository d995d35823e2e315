/*
 * Holds a serializable id and title pair with value semantics: equals, hashCode and toString use
 * both fields, and the top-level builder function fills both inside a lambda before construction.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OpenMethod(
    @SerialName("id")
    val id: String,
    @SerialName("title")
    val title: String,
) {
    override fun toString(): String = buildString {
        append("OpenMethod(")
        append("id=$id, ")
        append("title=$title")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OpenMethod) return false
        if (id != other.id) return false
        if (title != other.title) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the fields with the 31 multiplier, so swapping the id and title values usually
        // yields a different hash.
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        return result
    }

    class Builder {
        /**
         * Both fields must be assigned in the block; an unassigned one makes build throw
         * UninitializedPropertyAccessException.
         */
        lateinit var id: String
        lateinit var title: String

        internal fun build(): OpenMethod {
            return OpenMethod(
                id = id,
                title = title,
            )
        }
    }
}

fun OpenMethod(block: OpenMethod.Builder.() -> Unit): OpenMethod = OpenMethod.Builder().apply(block).build()
