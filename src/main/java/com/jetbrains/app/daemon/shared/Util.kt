/*
 * Checks whether a daemon is alive by sending GET /status, optionally over a Unix domain socket,
 * and turns the outcome into a StatusCheck. A 2xx response whose JSON body parses becomes Ok. A
 * non-success status, an unparsable body or a thrown exception becomes Failed with a
 * StatusCheckFailureReason, which for exceptions is chosen from the exception type. Cancellation
 * is rethrown before any failure is recorded. Helpers also find connection errors anywhere in a
 * cause chain and delete a directory, logging failures instead of throwing them.
 */
package com.jetbrains.app.daemon.shared

import com.jetbrains.app.daemon.shared.StatusCheck.Failed
import com.jetbrains.app.daemon.shared.StatusCheck.Ok
import com.jetbrains.app.daemon.shared.StatusCheckFailureReason.CLOSED_PREMATURELY
import com.jetbrains.app.daemon.shared.StatusCheckFailureReason.CONNECT_TIMEOUT
import com.jetbrains.app.daemon.shared.StatusCheckFailureReason.HTTP_ERROR
import com.jetbrains.app.daemon.shared.StatusCheckFailureReason.MALFORMED_BODY
import com.jetbrains.app.daemon.shared.StatusCheckFailureReason.OTHER
import com.jetbrains.app.daemon.shared.StatusCheckFailureReason.REQUEST_TIMEOUT
import com.jetbrains.app.daemon.shared.StatusCheckFailureReason.SOCKET_ERROR
import com.jetbrains.app.daemon.shared.StatusCheckFailureReason.SOCKET_MISSING
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.utils.io.ClosedByteChannelException
import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * config builds a separate client bound to the socket path, and use closes it after the one check,
 * so each call creates and disposes of its own client.
 */
suspend fun HttpClient.checkDaemonRespondingAt(logger: Logger, socketPath: String): StatusCheck {
    return config {
        unixSocket(socketPath)
    }.use {
        it.checkDaemonResponding(logger, socketPath)
    }
}

suspend fun HttpClient.checkDaemonResponding(logger: Logger, debugSocketPath: String): StatusCheck {
    return try {
        val response = get("/status")
        handleResponse(logger, response)
    } catch (t: Throwable) {
        // ensureActive rethrows if the coroutine was cancelled, so cancellation is not reported as
        // a failed status check.
        currentCoroutineContext().ensureActive()
        statusCheckFailure(logger, debugSocketPath, t)
    }
}

private suspend fun handleResponse(logger: Logger, response: HttpResponse): StatusCheck {
    // The body is read and logged before the status is checked, so error bodies also appear in the
    // log.
    val body = response.bodyAsText()
    logger.debug("GET /status ${response.status} $body")
    if (!response.status.isSuccess()) {
        val reason = HTTP_ERROR
        logger.error("GET /status failed $reason ${response.status}: $body")
        return Failed(reason)
    } else {
        return parseResponse(logger, body)
    }
}

private suspend fun parseResponse(logger: Logger, body: String): StatusCheck {
    return try {
        doParseResponse(body)
    } catch (t: Throwable) {
        currentCoroutineContext().ensureActive()
        val reason = MALFORMED_BODY
        logger.error("GET /status failed $reason: $body", t)
        Failed(reason)
    }
}

private fun doParseResponse(body: String): Ok {
    val jobject = Json.parseToJsonElement(body).jsonObject
    // pid and version are required: a missing key fails the !! check, and a non-numeric pid
    // throws, so parseResponse maps both to MALFORMED_BODY. processToken may be absent or JSON
    // null, and either way it becomes null.
    val pid = jobject["pid"]!!.jsonPrimitive.long
    val version = jobject["version"]!!.jsonPrimitive.content
    val processToken = jobject["processToken"]?.jsonPrimitive?.contentOrNull
    return Ok(pid, processToken, version)
}

private fun statusCheckFailure(logger: Logger, socketPath: String, t: Throwable): Failed {
    val reason = t.classifyRequestFailure(socketPath)
    // Reasons marked failFast are logged as errors; all others are logged only at debug level.
    if (reason.failFast) {
        logger.error("GET /status failed: $reason", t)
    } else {
        logger.debug("GET /status failed: $reason", t)
    }
    return Failed(reason)
}

fun Throwable.classifyRequestFailure(socketPath: String): StatusCheckFailureReason {
    // Only the thrown exception itself is matched, not its causes, unlike isConnectionError, so a
    // wrapped socket error falls through to OTHER.
    return when (this) {
        is ConnectTimeoutException -> CONNECT_TIMEOUT
        is SocketTimeoutException -> REQUEST_TIMEOUT
        is ClosedByteChannelException,
        is EOFException,
            -> CLOSED_PREMATURELY
        is SocketException -> if (Paths.get(socketPath).exists()) SOCKET_ERROR else SOCKET_MISSING
        else -> OTHER
    }
}

fun HttpClientConfig<*>.unixSocket(socketPath: String) {
    defaultRequest {
        unixSocket(socketPath)
    }
}

fun Throwable.isConnectionError(): Boolean =
    generateSequence(this) { it.cause }.any {
        it is SocketException ||
        it is SocketTimeoutException ||
        it is ClosedByteChannelException ||
        it is EOFException
    }

fun Path.deleteRecursivelySafe(logger: Logger) {
    // Only Exception is caught, so an Error still propagates. A failed delete may leave the
    // directory partly removed.
    try {
        deleteRecursively()
        logger.info("Deleted directory: $this")
    } catch (e: Exception) {
        logger.warn("Failed to delete directory $this", e)
    }
}
