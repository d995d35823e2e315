/*
 * Converts launchTool results to and from JSON objects whose "type" field names the concrete
 * class. Only JSON decoders and encoders are accepted. On input, deserialize reads the whole
 * object first. selectDeserializer then picks a subtype serializer from "type", and that
 * serializer decodes the same object. On output, serialize encodes the value with its subtype
 * serializer, and doSerialize adds the "type" key itself.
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

/**
 * Result of the `launchTool` request.
 *
 * JSON polymorphism with a `type` discriminator, routed through a single
 * `KSerializer` for [LaunchToolResponse]. Unrecognized `type` values are decoded as [Unknown].
 */
@Serializable(with = LaunchToolResponse.Serializer::class)
@JsonClassDiscriminator("type")
public sealed interface LaunchToolResponse {
  /** Sealed value which is not supported and not allowed to be sent over API. */
  @Serializable
  @SerialName("unknown_api_sealed_value")
  public object Unknown : LaunchToolResponse

  public object Serializer : KSerializer<LaunchToolResponse> {
    /**
     * The descriptor is the polymorphic one for LaunchToolResponse, but encoding and decoding are
     * done by hand through JsonElement.
     */
    override val descriptor: SerialDescriptor = PolymorphicSerializer(LaunchToolResponse::class).descriptor

    override fun deserialize(decoder: Decoder): LaunchToolResponse {
      val jsonDecoder = decoder as? JsonDecoder ?: error("LaunchToolResponse.Serializer can be used only with JSON format")
      val element = jsonDecoder.decodeJsonElement()
      // The element is read once as a tree, so "type" can be inspected before choosing how to
      // decode the rest.
      val obj = element as? JsonObject ?: error("LaunchToolResponse can be deserialized only from a JSON object")
      val actualSerializer = selectDeserializer(obj)
      return jsonDecoder.json.decodeFromJsonElement(actualSerializer, obj)
    }

    /**
     * A missing, null or non-primitive "type" gives null and falls through to Unknown, as does any
     * other text. For example, {"type":"skipped"} decodes as Unknown.
     */
    private fun selectDeserializer(obj: JsonObject): KSerializer<out LaunchToolResponse> =
      when ((obj["type"] as? JsonPrimitive)?.contentOrNull) {
        "success" -> LaunchToolSuccess.serializer()
        "error" -> LaunchToolError.serializer()
        else -> Unknown.serializer()
      }

    override fun serialize(encoder: Encoder, value: LaunchToolResponse) {
      val jsonEncoder = encoder as? JsonEncoder ?: error("LaunchToolResponse.Serializer can be used only with JSON format")
      // Unknown exists only as the decoding fallback, so trying to serialize it throws instead of
      // writing anything.
      when (value) {
        is LaunchToolSuccess -> doSerialize(value, LaunchToolSuccess.serializer(), "success", jsonEncoder)
        is LaunchToolError -> doSerialize(value, LaunchToolError.serializer(), "error", jsonEncoder)
        is Unknown -> throw IllegalArgumentException("${value::class} should not be sent over API")
      }
    }

    private fun <T : Any> doSerialize(
      value: T,
      serializer: KSerializer<T>,
      discriminatorValue: String,
      jsonEncoder: JsonEncoder,
    ) {
      // The subtype's JSON object is built first so the discriminator can be added as a separate
      // key.
      val element = jsonEncoder.json.encodeToJsonElement(serializer, value)
      val obj = element as? JsonObject ?: error("${value::class} must be serialized to a JSON object")
      val map = obj.toMutableMap()
      // Any existing "type" entry is overwritten. Otherwise the key is appended after the
      // subtype's fields in the copied map, e.g. {"buildNumber":"1","type":"success"}.
      map["type"] = JsonPrimitive(discriminatorValue)
      jsonEncoder.encodeJsonElement(JsonObject(map))
    }
  }

  public companion object
}
