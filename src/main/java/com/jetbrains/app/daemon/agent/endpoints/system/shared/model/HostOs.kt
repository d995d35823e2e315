/*
 * Enumerates host operating systems, each carrying the string used on the wire; the nested
 * serializer encodes and decodes through that string rather than the constant name.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = HostOs.Serializer::class)
enum class HostOs(val value: String) {

    @SerialName("Linux")
    Linux("Linux"),

    @SerialName("Mac")
    Mac("Mac"),

    @SerialName("Windows")
    Windows("Windows"),

    @SerialName("unknown_default_open_api")
    unknown_default_open_api("unknown_default_open_api");

    // Unknown values fall back to unknown_default_open_api instead of failing
    object Serializer : KSerializer<HostOs> {
        private val baseSerializer = String.serializer()
        /**
         * Reusing the String descriptor makes formats treat this type as a plain string, not as an
         * enum.
         */
        override val descriptor: SerialDescriptor = baseSerializer.descriptor
        override fun deserialize(decoder: Decoder): HostOs {
            val value = decoder.decodeSerializableValue(baseSerializer)
            // Matching is exact and case-sensitive: "linux" decodes to unknown_default_open_api,
            // not Linux.
            return entries.firstOrNull { it.value == value } ?: unknown_default_open_api
        }

        override fun serialize(encoder: Encoder, value: HostOs) {
            // Writes value, so unknown_default_open_api is encoded as that literal string.
            encoder.encodeSerializableValue(baseSerializer, value.value)
        }
    }
}
