package com.jetbrains.app.daemon.endpoints.runtime.client

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Payload for messages this client doesn't understand yet: the raw decoded JSON object, so
 * callers can inspect its fields themselves.
 */
@Serializable
data class UnknownMessage(val data: JsonObject)
