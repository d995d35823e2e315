/*
 * Ktor server helpers that read path and query parameters, decode request bodies and encode
 * answers with the shared apiJson settings, and build URL query strings. Required parameters turn
 * a missing value into BadRequestException, and optional ones into null.
 */
package com.jetbrains.app.daemon.endpoints.runtime.server

import com.jetbrains.app.daemon.endpoints.runtime.shared.apiJson
import io.ktor.http.ContentType
import io.ktor.http.encodeURLQueryComponent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer

/** A path or query parameter of the call; a missing one answers 400 Bad Request. */
fun ApplicationCall.requiredParameter(name: String): String =
    parameters[name] ?: throw BadRequestException("Missing parameter '$name'")

/**
 * A plain-function form of the extension above. JvmName keeps the two apart on the JVM, where the
 * extension has the same (ApplicationCall, String) signature.
 */
@JvmName("requiredParameterOf")
fun requiredParameter(call: ApplicationCall, name: String): String = call.requiredParameter(name)

fun ApplicationCall.optionalParameter(name: String): String? = parameters[name]

/**
 * Reads the whole body as text before decoding, so unknown fields are ignored and malformed JSON
 * throws from decodeFromString.
 */
suspend fun <T> ApplicationCall.receiveJson(deserializer: DeserializationStrategy<T>): T =
    apiJson.decodeFromString(deserializer, receiveText())

suspend fun <T> ApplicationCall.respondJson(value: T, serializer: KSerializer<T>) {
    respondText(apiJson.encodeToString(serializer, value), ContentType.Application.Json)
}

/** `""`, or `"?k=v&k=v2"` for the non-null values (a list gives one pair per element). */
fun queryString(vararg parameters: Pair<String, Any?>): String {
    // Nulls are dropped, both as values and as list elements. For example, "a" to 1, "b" to null
    // and "c" to listOf("x", null, "y") give "?a=1&c=x&c=y".
    val pairs = parameters.flatMap { (name, value) ->
        when (value) {
            null -> emptyList()
            is Iterable<*> -> value.filterNotNull().map { name to it.toString() }
            else -> listOf(name to value.toString())
        }
    }
    // With nothing left, no "?" is written, so the result can be appended to a path as it is.
    if (pairs.isEmpty()) return ""
    return pairs.joinToString("&", prefix = "?") { (name, value) ->
        "${name.encodeURLQueryComponent()}=${value.encodeURLQueryComponent()}"
    }
}
