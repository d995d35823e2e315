/*
 * Hand-written JSON serializer for the sealed Root hierarchy. On decode, it reads the whole
 * element as an object, picks a concrete serializer from its "type" field, and then decodes that
 * same object with it. On encode, it turns a LocalRoot into an object and writes "type":"local"
 * into it. A missing, null, non-primitive or unrecognized type decodes to Unknown, and Unknown
 * cannot be encoded. Both directions work only with the JSON format and fail a check with any
 * other encoder or decoder.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Describes a root in the workspace environment.
 * Serialized polymorphically with a "type" discriminator; unrecognized types decode to [Unknown].
 */
@Serializable(with = Root.Serializer::class)
@JsonClassDiscriminator("type")
sealed interface Root {
    @Serializable
    @SerialName("unknown_api_sealed_value")
    object Unknown : Root

    object Serializer : KSerializer<Root> {
        /**
         * Reuses Root's polymorphic descriptor, although encoding and decoding are done by hand
         * below.
         */
        override val descriptor: SerialDescriptor =
            PolymorphicSerializer(Root::class).descriptor

        override fun deserialize(decoder: Decoder): Root {
            check(decoder is JsonDecoder) {
                "Root.Serializer can be used only with JSON format"
            }

            val obj = decoder.decodeJsonElement().let {
                check(it is JsonObject) {
                    "Root can be deserialized only from a JSON object"
                }
                it
            }

            // The whole object, including its "type" key, is passed on to the chosen serializer.
            val actualSerializer = selectDeserializer(obj)

            return decoder.json.decodeFromJsonElement(actualSerializer, obj)
        }

        /**
         * For example, {"type":"local"} selects LocalRoot and {"type":"x"} selects Unknown.
         * {"type":null} also selects Unknown, because JsonNull is a primitive whose contentOrNull
         * is null. A missing or object-valued "type" falls to the outer else.
         */
        private fun selectDeserializer(obj: JsonObject): KSerializer<out Root> =
            when (val actualType = obj["type"]) {
                is JsonPrimitive ->
                    when (actualType.contentOrNull) {
                        "local" -> LocalRoot.serializer()
                        else -> Unknown.serializer()
                    }

                else -> Unknown.serializer()
            }

        override fun serialize(encoder: Encoder, value: Root) {
            check(encoder is JsonEncoder) {
                "Root.Serializer can be used only with JSON format"
            }

            when (value) {
                is LocalRoot -> {
                    doSerialize(value, LocalRoot.serializer(), "local", encoder)
                }

                is Unknown -> {
                    // Unknown exists only as a decode result, so trying to send it back is
                    // rejected.
                    throw IllegalArgumentException(
                        "${value::class} should not be sent over API",
                    )
                }
            }
        }

        private fun <T : Any> doSerialize(
            value: T,
            serializer: KSerializer<T>,
            discriminatorValue: String,
            jsonEncoder: JsonEncoder,
        ) {
            val element = jsonEncoder.json.encodeToJsonElement(serializer, value)
            // The discriminator can be added only to an object, so any other encoded shape fails
            // this check.
            check(element is JsonObject) {
                "${value::class} must be serialized to a JSON object"
            }
            val newMap = element.toMutableMap()
            // This replaces any "type" key the payload itself produced, so the discriminator
            // always wins.
            newMap["type"] = JsonPrimitive(discriminatorValue)
            jsonEncoder.encodeJsonElement(JsonObject(newMap))
        }
    }
}
