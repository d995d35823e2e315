/*
 * Reads and writes an Unknown OpenError as its raw JSON object, so the fields of an unrecognized
 * value are kept as they came.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

internal object OpenErrorUnknownSerializer : KSerializer<OpenError.Unknown> {
    private val delegateSerializer = JsonObject.serializer()

    override val descriptor: SerialDescriptor =
        SerialDescriptor("unknown", delegateSerializer.descriptor)

    override fun serialize(encoder: Encoder, value: OpenError.Unknown) {
        encoder.encodeSerializableValue(delegateSerializer, value.data)
    }

    override fun deserialize(decoder: Decoder): OpenError.Unknown =
        OpenError.Unknown(decoder.decodeSerializableValue(delegateSerializer))
}
