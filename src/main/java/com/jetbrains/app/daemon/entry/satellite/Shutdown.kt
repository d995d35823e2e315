/*
 * Asks a running daemon to shut down over HTTP, then waits for its process to exit, all within
 * five seconds. shutdownMainProcess puts a time limit on doShutdownMainProcess, which posts the
 * request, finds the daemon process and suspends until it ends. If the request fails or no process
 * is found, there is no wait. A timeout is only logged; the function still returns normally.
 */
package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.system.shared.model.ShutdownRequest
import com.jetbrains.app.daemon.entry.main.runtime.findDaemonProcessSafe
import com.jetbrains.app.daemon.os.process.token.currentProcessToken
import com.jetbrains.app.daemon.shared.isConnectionError
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn

import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

private val LOG = Logger.tag("shutdown")

internal suspend fun shutdownMainProcess() {
    val gracefulShutdownTimeout = 5.seconds
    // withTimeoutOrNull returns null only on timeout, so a non-null Unit result means the shutdown
    // finished in time.
    val shutdown = withTimeoutOrNull(timeout = gracefulShutdownTimeout) {
        doShutdownMainProcess()
    }
    if (shutdown == null) {
        LOG.warn("Shutdown timed out after $gracefulShutdownTimeout; falling back to kill loop")
    }
}

private suspend fun doShutdownMainProcess() {
    val requestOk = requestShutdownSafe()
    // If the request failed, no shutdown was asked for, so there is nothing to wait for.
    if (!requestOk) return
    val process = findDaemonProcessSafe()
    if (process == null) {
        LOG.info("Existing daemon process exited gracefully.")
        return
    }

    // Awaiting the onExit future suspends without blocking a thread, and the outer timeout can
    // cancel this wait.
    process.handle.onExit().await()
    LOG.info("Existing daemon process exited gracefully: ${process.info}")
}

private suspend fun requestShutdownSafe(): Boolean {
    // use closes the client on both paths, and return@use gives the Boolean result of the lambda.
    return serviceClient().use { service ->
        try {
            val request = ShutdownRequest {
                reason = "update"
                requesterProcessToken = currentProcessToken
            }
            val response = service.post("/internal/shutdown") {
                contentType(ContentType.Application.Json)
                setJsonBody(request, ShutdownRequest.serializer())
            }
            // Any response status counts as success; only a thrown error gives false.
            LOG.info("POST /internal/shutdown -> ${response.status}")
            return@use true
        } catch (t: Throwable) {
            // Cancellation must propagate instead of being reported as a failed request
            currentCoroutineContext().ensureActive()
            if (t.isConnectionError()) {
                LOG.debug("POST /internal/shutdown failed", t)
            } else {
                LOG.warn("POST /internal/shutdown failed", t)
            }
            return@use false
        }
    }
}
