/*
 * Serializable workspace record carrying an id, title, location, environment id and an optional
 * lastModified. Equality and hashing compare all five fields. The Workspace(block) function fills
 * a Builder and then constructs the record. The four lateinit strings must be assigned in the
 * block, or build throws UninitializedPropertyAccessException.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Workspace(
    @SerialName("id")
    val id: String,
    @SerialName("title")
    val title: String,
    @SerialName("location")
    val location: String,
    @SerialName("environmentId")
    val environmentId: String,
    @SerialName("lastModified")
    val lastModified: Long? = null,
) {
    override fun toString(): String = buildString {
        append("Workspace(")
        append("id=$id, ")
        append("title=$title, ")
        append("location=$location, ")
        append("environmentId=$environmentId, ")
        append("lastModified=$lastModified")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Workspace) return false
        if (id != other.id) return false
        if (title != other.title) return false
        if (location != other.location) return false
        if (environmentId != other.environmentId) return false
        if (lastModified != other.lastModified) return false
        return true
    }

    /**
     * Combines the same five fields that equals compares, so objects that are equal hash alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + location.hashCode()
        result = 31 * result + environmentId.hashCode()
        // A null lastModified contributes 0.
        result = 31 * result + (lastModified?.hashCode() ?: 0)
        return result
    }

    class Builder {
        lateinit var id: String
        lateinit var title: String
        lateinit var location: String
        lateinit var environmentId: String
        var lastModified: Long? = null

        /**
         * Internal, so code outside this module builds instances only through the Workspace(block)
         * function.
         */
        internal fun build() = Workspace(id, title, location, environmentId, lastModified)
    }
}

/**
 * For example, Workspace { id = "a"; title = "t"; location = "/p"; environmentId = "e" } yields a
 * workspace whose lastModified is null.
 */
fun Workspace(block: Workspace.Builder.() -> Unit): Workspace {
    val builder = Workspace.Builder()
    builder.block()
    return builder.build()
}
