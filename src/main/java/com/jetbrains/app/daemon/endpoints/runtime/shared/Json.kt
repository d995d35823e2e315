package com.jetbrains.app.daemon.endpoints.runtime.shared

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The JSON of the daemon's APIs: newer payloads with extra fields still decode. */
val apiJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Reads a JSON object whose `"type"` field names its subtype; [strategyFor] picks the subtype's
 * deserializer ("" when the field is missing) and reads the whole object.
 */
fun <T> Decoder.deserialize(strategyFor: (String) -> DeserializationStrategy<T>): T {
    val obj = (this as JsonDecoder).decodeJsonElement().jsonObject
    val discriminator = obj["type"]?.jsonPrimitive?.contentOrNull ?: ""
    return apiJson.decodeFromJsonElement(strategyFor(discriminator), obj)
}

/** Writes [value] as a JSON object with `"type": discriminator` first, then its own fields. */
fun <T> Encoder.serialize(serializer: SerializationStrategy<T>, value: T, discriminator: String) {
    val fields = apiJson.encodeToJsonElement(serializer, value).jsonObject
    (this as JsonEncoder).encodeJsonElement(JsonObject(mapOf("type" to JsonPrimitive(discriminator)) + fields))
}
