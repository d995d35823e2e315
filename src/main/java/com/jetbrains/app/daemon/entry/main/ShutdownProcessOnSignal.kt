/*
 * The same processShutdownSignal is handed to the internal API by RunDaemonServices. Cancellation
 * comes one second after the signal completes, with the reason carried in a ShutdownException,
 * which Job.cancel requires to be a CancellationException.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

private val LOG = Logger.tag("startup")

// Waits for a process shutdown request, then cancels the root job with the given reason.
internal class ShutdownProcessOnSignal(
    private val processShutdownSignal: CompletableDeferred<String>,
    private val rootJob: Job,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the signal is never completed, this suspends until the launching scope is cancelled.
        val reason = processShutdownSignal.await()
        LOG.info("Process shutdown requested via /internal/shutdown")
        delay(1.seconds)
        rootJob.cancel(ShutdownException(reason))
    }
}
