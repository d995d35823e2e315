/*
 * Reads and writes an Unknown tool operation event as its raw JSON object, so the fields of an
 * unrecognized event are kept as they came.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

internal object ToolOperationEventUnknownSerializer : KSerializer<ToolOperationEvent.Unknown> {
    private val delegateSerializer = JsonObject.serializer()

    /**
     * Wraps the JsonObject descriptor under the serial name unknown.
     */
    override val descriptor: SerialDescriptor =
        SerialDescriptor("unknown", delegateSerializer.descriptor)

    override fun serialize(encoder: Encoder, value: ToolOperationEvent.Unknown) {
        encoder.encodeSerializableValue(delegateSerializer, value.data)
    }

    /**
     * Works only with the Json format, and input that is not a JSON object throws.
     */
    override fun deserialize(decoder: Decoder): ToolOperationEvent.Unknown {
        val data = decoder.decodeSerializableValue(delegateSerializer)
        return ToolOperationEvent.Unknown(data)
    }
}
