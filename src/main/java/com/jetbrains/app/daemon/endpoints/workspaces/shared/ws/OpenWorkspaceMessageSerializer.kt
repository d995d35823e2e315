/*
 * Converts OpenWorkspaceMessage to and from a form tagged by a discriminator string. Decoding
 * passes strategyFor to the shared deserialize helper so it can pick a subtype serializer.
 * Encoding passes each known subtype's serializer and its discriminator to the shared serialize
 * helper.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object OpenWorkspaceMessageSerializer : KSerializer<OpenWorkspaceMessage> {
    /**
     * Reuses the Unknown serializer's descriptor, so the whole hierarchy reports that one
     * descriptor.
     */
    override val descriptor: SerialDescriptor = OpenWorkspaceMessage.Unknown.serializer().descriptor

    override fun deserialize(decoder: Decoder): OpenWorkspaceMessage =
        decoder.deserialize(::strategyFor)

    /**
     * Unknown cannot be written back: serializing it fails with an IllegalStateException.
     */
    override fun serialize(encoder: Encoder, value: OpenWorkspaceMessage) {
        when (value) {
            is OpenWorkspaceMessage.OpenWorkspaceSuccess ->
                encoder.serialize(OpenWorkspaceMessage.OpenWorkspaceSuccess.serializer(), value, "success")
            is OpenWorkspaceMessage.OpenWorkspaceError ->
                encoder.serialize(OpenWorkspaceMessage.OpenWorkspaceError.serializer(), value, "error")
            is OpenWorkspaceMessage.Unknown -> error("Cannot serialize Unknown")
        }
    }

    /**
     * Any discriminator other than success or error, such as "closed", decodes as Unknown rather
     * than failing.
     */
    private fun strategyFor(discriminator: String): DeserializationStrategy<OpenWorkspaceMessage> =
        when (discriminator) {
            "success" -> OpenWorkspaceMessage.OpenWorkspaceSuccess.serializer()
            "error" -> OpenWorkspaceMessage.OpenWorkspaceError.serializer()
            else -> OpenWorkspaceMessage.Unknown.serializer()
        }
}
