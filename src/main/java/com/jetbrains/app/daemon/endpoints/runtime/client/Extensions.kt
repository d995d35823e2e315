/*
 * Provides Ktor client helpers for daemon calls. Failed responses become DaemonRequestException,
 * JSON bodies are read and written through one shared Json instance, and a 204 response reads as
 * null.
 */
package com.jetbrains.app.daemon.endpoints.runtime.client

import com.jetbrains.app.daemon.endpoints.runtime.shared.DaemonRequestException
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Both decoding and setJsonBody use this one configuration, so requests and responses follow the
 * same rules.
 */
private val json = Json {
    ignoreUnknownKeys = true
    // Always emit defaulted fields.
    encodeDefaults = true
}

suspend fun HttpResponse.throwOnError() {
    if (!status.isSuccess()) {
        // The raw response text goes into the exception, for example status 500 with the server's
        // error body.
        throw DaemonRequestException(status.value, bodyAsText(), null)
    }
}


/**
 * Decodes through the client's installed content handling rather than the local Json instance.
 */
suspend inline fun <reified T> HttpResponse.bodyOrNull(): T? =
    if (status == HttpStatusCode.NoContent) null else body<T?>()

suspend fun <T> HttpResponse.jsonBody(serializer: KSerializer<T>): T =
    json.decodeFromString(serializer, bodyAsText())

suspend fun <T> HttpResponse.jsonBodyOrNull(serializer: KSerializer<T>): T? =
    if (status == HttpStatusCode.NoContent) null else jsonBody(serializer)

/** Sets a JSON request body encoded with the given serializer. */
fun <T> HttpRequestBuilder.setJsonBody(value: T, serializer: KSerializer<T>) {
    contentType(ContentType.Application.Json)
    setBody(json.encodeToString(serializer, value))
}

internal suspend fun <T> handleExceptions(block: suspend () -> T): T {
    try {
        return block()
    } catch (e: DaemonRequestException) {
        throw e
    } catch (t: Throwable) {
        // Rethrow cancellation instead of wrapping it.
        currentCoroutineContext().ensureActive()
        throw DaemonRequestException(null, null, t)
    }
}
