/*
 * Models a serializable status response that pairs a status value with a host OS. The status enum
 * has its own serializer that reads and writes its plain string value, so an unrecognized string
 * decodes to unknown_default_open_api rather than failing. A builder with lateinit fields
 * assembles the response.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class StatusResponse(@SerialName("status") val status: Status, @SerialName("os") val os: HostOs) {

    /**
     * Values: ok,unknown_default_open_api
     */
    @Serializable(with = Status.Serializer::class)
    enum class Status(val value: String) {
        @SerialName(value = "ok") ok("ok"),
        @SerialName(value = "unknown_default_open_api") unknown_default_open_api("unknown_default_open_api");

        object Serializer : KSerializer<Status> {
            private val baseSerializer = String.serializer()
            override val descriptor: SerialDescriptor = baseSerializer.descriptor
            /**
             * Compares the decoded string with each entry's value; for example, "degraded" matches
             * no entry and yields unknown_default_open_api.
             */
            override fun deserialize(decoder: Decoder): Status = decoder
                .decodeSerializableValue(baseSerializer).let { string ->
                    Status.entries.firstOrNull { it.value == string } ?: unknown_default_open_api
                }

            override fun serialize(encoder: Encoder, value: Status) {
                encoder.encodeSerializableValue(baseSerializer, value.value)
            }
        }
    }

    class Builder {
        lateinit var status: Status
        lateinit var os: HostOs

        /**
         * Throws UninitializedPropertyAccessException if status or os was never assigned.
         */
        internal fun build(): StatusResponse {
            return StatusResponse(status, os)
        }

    }
}

public fun StatusResponse(block: StatusResponse.Builder.() -> Unit): StatusResponse =
    StatusResponse.Builder().apply(block).build()
