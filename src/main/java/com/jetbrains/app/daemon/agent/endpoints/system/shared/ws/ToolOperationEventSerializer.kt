/*
 * Converts ToolOperationEvent to and from its serialized form by hand, using a string
 * discriminator chosen per subtype. Decoding goes through the shared deserialize helper, and
 * encoding goes through the shared serialize helper.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ToolOperationEventSerializer : KSerializer<ToolOperationEvent> {
    /**
     * Reuses the descriptor of Unknown's serializer instead of building one for the whole
     * hierarchy.
     */
    override val descriptor: SerialDescriptor = ToolOperationEvent.Unknown.serializer().descriptor

    /**
     * Any tag other than state, finished or error decodes as Unknown instead of failing. For
     * example, an event tagged progress is still read.
     */
    override fun deserialize(decoder: Decoder): ToolOperationEvent = decoder.deserialize { discriminator ->
        when (discriminator) {
            "state" -> ToolOperationEvent.ToolOperationStateUpdate.serializer()
            "finished" -> ToolOperationEvent.ToolOperationFinished.serializer()
            "error" -> ToolOperationEvent.ToolOperationError.serializer()
            else -> ToolOperationEvent.Unknown.serializer()
        }
    }

    override fun serialize(encoder: Encoder, value: ToolOperationEvent) {
        // Unknown cannot be written back: error throws IllegalStateException. Events of this kind
        // can only be decoded by this serializer.
        when (value) {
            is ToolOperationEvent.ToolOperationStateUpdate -> encoder.serialize(ToolOperationEvent.ToolOperationStateUpdate.serializer(), value, "state")
            is ToolOperationEvent.ToolOperationFinished -> encoder.serialize(ToolOperationEvent.ToolOperationFinished.serializer(), value, "finished")
            is ToolOperationEvent.ToolOperationError -> encoder.serialize(ToolOperationEvent.ToolOperationError.serializer(), value, "error")
            is ToolOperationEvent.Unknown -> error("Cannot serialize Unknown")
        }
    }
}
