/*
 * Holds the serializable images list with value-based equality, plus a mutable Builder that the
 * lambda factory fills and then converts.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of the images response: the list of available images.
 */
@Serializable
public class ImagesResponse(
    /**
     * List of available images
     */
    @SerialName("images")
    public val images: List<Image>
) {
    override fun toString(): String = buildString {
        append("ImagesResponse(")
        append("images=$images")
        append(")")
    }

    /**
     * Equality rests only on the lists, which compare element by element and in order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImagesResponse) return false
        if (images != other.images) return false
        return true
    }

    /**
     * Uses only images, as equals does, so equal responses hash alike.
     */
    override fun hashCode(): Int {
        return images.hashCode()
    }

    @Suppress("DEPRECATION")
    public class Builder() {
        /**
         * Must be set before build runs, or reading it throws
         * UninitializedPropertyAccessException.
         */
        public lateinit var images: List<Image>

        internal fun build(): ImagesResponse = ImagesResponse(
            images = images,
        )
    }
}

/*
 * Builds an ImagesResponse by letting callers assign images inside a lambda.
 */
public fun ImagesResponse(block: ImagesResponse.Builder.() -> Unit): ImagesResponse = ImagesResponse.Builder().apply(block).build()
