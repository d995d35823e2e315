/*
 * Lets a test stop the HTTP server without ending the process. rootJob is untouched, and
 * RunDaemonServices catches the resulting CancellationException from the server's await and keeps
 * running.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

private val LOG = Logger.tag("startup")

// Waits for the test API's shutdown signal, then cancels the server after a short grace period.
internal class ShutdownServerOnTestSignal(
    private val serverShutdownSignal: CompletableDeferred<Unit>,
    private val serverDeferred: Deferred<*>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        serverShutdownSignal.await()
        LOG.warn("Server shutdown requested via test API, stopping server")
        delay(1.seconds)
        // Cancelling a Deferred that has already finished has no effect.
        serverDeferred.cancel()
    }
}
