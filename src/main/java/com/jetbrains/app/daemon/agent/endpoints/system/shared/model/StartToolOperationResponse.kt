/*
 * Reads and writes the polymorphic tool-operation response as JSON, choosing the concrete variant
 * from the object's "type" field. Decoding first takes the whole JSON object, picks a serializer
 * from the "type" value, then decodes that same object with it. Values it does not know, and a
 * missing "type", become the Unknown object. Encoding goes the other way: the concrete variant is
 * written as an object, then "type" is added to it. Both directions fail on any format other than
 * JSON.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Serializable(with = StartToolOperationResponse.Serializer::class)
@JsonClassDiscriminator(
    discriminator = "type",
)
public sealed interface StartToolOperationResponse {
    /**
     * Fallback that only decoding produces, so that newer or unexpected variants still parse
     * instead of throwing.
     */
    @Serializable
    @SerialName(value = "unknown_api_sealed_value")
    public object Unknown : StartToolOperationResponse

    public companion object

    public object Serializer : KSerializer<StartToolOperationResponse> {
        /**
         * Takes the descriptor from a polymorphic serializer of this interface, while the actual
         * reading and writing is done by hand below.
         */
        override val descriptor: SerialDescriptor = PolymorphicSerializer(StartToolOperationResponse::class).descriptor

        override fun deserialize(decoder: Decoder): StartToolOperationResponse {
            if (decoder !is JsonDecoder) error("StartToolOperationResponse.Serializer can be used only with JSON format")
            // The object is held in full so that "type" can be read before a serializer is chosen;
            // arrays and primitives fail here.
            val element = decoder.decodeJsonElement() as? JsonObject ?: error("StartToolOperationResponse can be deserialized only from a JSON object")
            val actualSerializer = selectDeserializer(element)
            return decoder.json.decodeFromJsonElement(actualSerializer, element)
        }

        private fun selectDeserializer(element: JsonObject): KSerializer<out StartToolOperationResponse> {
            val discriminator: JsonElement? = element["type"]
            // A missing key, a JSON null or a non-primitive value all give null here, so they fall
            // to Unknown; for example {"type":"pending"} also decodes to Unknown.
            val discriminatorValue: String? = (discriminator as? JsonPrimitive)?.contentOrNull
            return when (discriminatorValue) {
                "success" -> StartToolOperationSuccess.serializer()
                "error" -> StartToolOperationError.serializer()
                else -> StartToolOperationResponse.Unknown.serializer()
            }
        }

        override fun serialize(encoder: Encoder, value: StartToolOperationResponse) {
            if (encoder !is JsonEncoder) error("StartToolOperationResponse.Serializer can be used only with JSON format")
            when(value) {
                is StartToolOperationSuccess -> value.doSerialize(StartToolOperationSuccess.serializer(), "success", encoder)
                is StartToolOperationError -> value.doSerialize(StartToolOperationError.serializer(), "error", encoder)
                is StartToolOperationResponse.Unknown -> throw IllegalArgumentException("${value::class} should not be sent over API")
            }
        }

        /**
         * The concrete serializer writes only the variant's own fields, so the discriminator is
         * added to the object afterwards.
         */
        private fun <T: Any> T.doSerialize(serializer: KSerializer<T>, discriminatorValue: String, encoder: JsonEncoder) {
            val element: JsonElement = encoder.json.encodeToJsonElement(serializer, this)
            if (element !is JsonObject) error("${this::class} must be serialized to a JSON object")
            val mutableMap = element.toMutableMap()
            // Replaces any "type" the variant wrote; for example StartToolOperationSuccess("c1")
            // becomes {"channelId":"c1","type":"success"}.
            mutableMap["type"] = JsonPrimitive(discriminatorValue)
            encoder.encodeJsonElement(JsonObject(mutableMap))
        }
    }
}
