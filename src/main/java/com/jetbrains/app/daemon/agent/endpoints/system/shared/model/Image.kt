/*
 * Serializable image model holding an id, a data string and a format, with equality over all three
 * fields and a builder for block-style construction. The format enum uses a custom serializer that
 * writes its plain string value, so decoding an unfamiliar format yields a fallback entry instead
 * of failing.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
class Image (
    @SerialName(value = "id") public val id: String,
    @SerialName(value = "data") public val data: String,
    @SerialName(value = "type") public val type: Type,
) {
    @Serializable(with = Image.Type.Serializer::class)
    public enum class Type(public val `value`: String) {
        @SerialName(value = "SVG")
        SVG("SVG"),
        @SerialName(value = "PNG")
        PNG("PNG"),
        @SerialName(value = "unknown_default_open_api")
        unknown_default_open_api("unknown_default_open_api");
        /**
         * Reuses the built-in String serializer and its descriptor, so the enum appears on the
         * wire as a bare string.
         */
        public object Serializer : KSerializer<Image.Type> {
            private val baseSerializer: KSerializer<String> = String.serializer()

            override val descriptor: SerialDescriptor = baseSerializer.descriptor

            // Unrecognised values fall back to unknown_default_open_api
            override fun deserialize(decoder: Decoder): Image.Type {
                val `value` = decoder.decodeSerializableValue(baseSerializer)
                // Matching uses the value field exactly and is case-sensitive, so "PNG" gives PNG
                // while "png" gives unknown_default_open_api.
                return Image.Type.entries.firstOrNull { it.`value` == `value` } ?: Image.Type.unknown_default_open_api
            }

            override fun serialize(encoder: Encoder, `value`: Image.Type) {
                // Writes the value field, so a decoded unrecognised format is re-encoded as
                // "unknown_default_open_api", not as the original input.
                encoder.encodeSerializableValue(baseSerializer, `value`.`value`)
            }
        }
    }

    public override fun toString(): String = buildString {
        append("Image(")
        append("id=$id, ")
        append("data=$data, ")
        append("type=$type")
        append(")")
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Image) return false

        if (id != other.id) return false
        if (data != other.data) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Hashes the same three fields that equals compares, so equal images hash equally.
     */
    public override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (data.hashCode())
        result = 31 * result + (type.hashCode())
        return result
    }

    public class Builder {
        public lateinit var id: String

        public lateinit var data: String

        public lateinit var type: Image.Type

        /**
         * Every lateinit property must be assigned first, or reading it throws
         * UninitializedPropertyAccessException.
         */
        internal fun build(): Image = Image(
            id = id,
            data = data,
            type = type,
        )
    }
}

/*
 * Builds an Image by running a configuration block on a new builder.
 */
public fun Image(block: Image.Builder.() -> Unit): Image = Image.Builder().apply(block).build()
