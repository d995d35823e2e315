/*
 * Maps JSON objects to StopToolResponse subtypes by their "type" field, and back again. On read,
 * the whole object is decoded, a subtype serializer is picked from the "type" string, and that
 * same object is decoded with it. On write, the subtype is encoded and the matching "type" is
 * added. Only JSON encoders and decoders are accepted.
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
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Serializable(StopToolResponse.Serializer::class)
@JsonClassDiscriminator(discriminator = "type")
sealed interface StopToolResponse {
  companion object

  @Serializable
  @SerialName("unknown_api_sealed_value")
  @JsonClassDiscriminator(discriminator = "type")
  object Unknown : StopToolResponse

  object Serializer : KSerializer<StopToolResponse> {
    override val descriptor: SerialDescriptor = PolymorphicSerializer(StopToolResponse::class).descriptor

    override fun deserialize(decoder: Decoder): StopToolResponse {
      val jd = decoder as? JsonDecoder ?: error("StopToolResponse.Serializer can be used only with JSON format")
      // The object is read whole so its "type" can be checked before a serializer is chosen.
      val jsonObject = jd.decodeJsonElement() as? JsonObject ?: error("StopToolResponse can be deserialized only from a JSON object")
      return jd.json.decodeFromJsonElement(selectDeserializer(jsonObject), jsonObject)
    }

    // Unrecognized or missing discriminators fall back to Unknown.
    private fun selectDeserializer(jsonObject: JsonObject): KSerializer<out StopToolResponse> {
      // An absent key, a JSON null or a non-primitive value gives null here. For example,
      // {"type":"error"} selects StopToolError, while {"type":"Error"} selects Unknown because the
      // match is case-sensitive.
      return when (jsonObject["type"].let { (it as? JsonPrimitive)?.contentOrNull }) {
        "success" -> StopToolSuccess.serializer()
        "error" -> StopToolError.serializer()
        else -> Unknown.serializer()
      }
    }

    override fun serialize(encoder: Encoder, value: StopToolResponse) {
      val jd = encoder as? JsonEncoder ?: error("StopToolResponse.Serializer can be used only with JSON format")
      // Unknown is rejected, so a value built from unrecognized input is never written back out.
      when (value) {
        is StopToolSuccess -> doSerialize(value, StopToolSuccess.serializer(), "success", jd)
        is StopToolError -> doSerialize(value, StopToolError.serializer(), "error", jd)
        is Unknown -> throw IllegalArgumentException("${value::class} should not be sent over API")
      }
    }

    private fun <T : Any> doSerialize(v: T, serializer: KSerializer<T>, discriminatorValue: String, jd: JsonEncoder) {
      val element = jd.json.encodeToJsonElement(serializer, v)
      val jsonObject = element as? JsonObject ?: error("${v::class} must be serialized to a JSON object")
      // put replaces any "type" key the subtype serializer emitted, so the output always carries
      // the discriminator of the branch chosen in serialize.
      jd.encodeJsonElement(JsonObject(jsonObject.toMutableMap().apply { put("type", JsonPrimitive(discriminatorValue)) }))
    }
  }
}
