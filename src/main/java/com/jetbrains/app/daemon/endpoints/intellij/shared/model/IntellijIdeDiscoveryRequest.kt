/*
 * Defines the JSON body an IDE sends to announce itself. Its appMode uses a hand-written
 * serializer that reads and writes the enum's value string rather than its constant name. Because
 * of that serializer, an unrecognized mode decodes to unknown_default_open_api instead of failing
 * the whole request.
 */
package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Sent by a running IDE to announce itself: where it is installed, its process id and the mode it runs in.
 */
@Serializable
data class IntellijIdeDiscoveryRequest(
    @SerialName("installDirectory") val installDirectory: String,
    @SerialName("pid") val pid: Long,
    @SerialName("appMode") val appMode: AppMode,
) {
    /**
     * Values: monolith,headless,remoteDevHost,frontend,unknown_default_open_api
     */
    @Serializable(with = AppMode.Serializer::class)
    enum class AppMode(val value: String) {
        monolith("monolith"),
        headless("headless"),
        remoteDevHost("remoteDevHost"),
        frontend("frontend"),
        unknown_default_open_api("unknown_default_open_api");

        /** Reads the plain string value; an unrecognized string yields unknown_default_open_api. */
        object Serializer : KSerializer<AppMode> {
            private val baseSerializer = String.serializer()
            /**
             * Sharing the String descriptor lets serialization formats treat the field as an
             * ordinary string.
             */
            override val descriptor: SerialDescriptor = baseSerializer.descriptor

            /**
             * Matches on value with case mattering: "headless" gives headless, while "Headless" or
             * "cli" give unknown_default_open_api.
             */
            override fun deserialize(decoder: Decoder): AppMode =
                decoder.decodeSerializableValue(baseSerializer).let { string ->
                    entries.firstOrNull { it.value == string } ?: unknown_default_open_api
                }

            /**
             * Writes value, so an unrecognized mode that was read in is written back as
             * "unknown_default_open_api", not as the string first received.
             */
            override fun serialize(encoder: Encoder, value: AppMode) {
                encoder.encodeSerializableValue(baseSerializer, value.value)
            }
        }
    }
}
