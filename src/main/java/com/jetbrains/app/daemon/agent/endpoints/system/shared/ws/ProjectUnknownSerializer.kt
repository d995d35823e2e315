/*
 * Keeps an unrecognized project entry as its raw JsonObject. That object passes unchanged through
 * JsonObject's serializer in both directions, so no fields are lost.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

object ProjectUnknownSerializer : KSerializer<Project.Unknown> {
  private val delegateSerializer = JsonObject.serializer()

  /**
   * The descriptor is named "unknown" but wraps JsonObject's structure, and JsonObject's
   * serializer works only with JSON encoders and decoders.
   */
  override val descriptor: SerialDescriptor =
    SerialDescriptor("unknown", delegateSerializer.descriptor)

  override fun serialize(encoder: Encoder, value: Project.Unknown) {
    encoder.encodeSerializableValue(delegateSerializer, value.data)
  }

  override fun deserialize(decoder: Decoder): Project.Unknown {
    val data = decoder.decodeSerializableValue(delegateSerializer)
    return Project.Unknown(data)
  }
}
