/*
 * Shuts the daemon down after a stretch of inactivity. initIdleExitWatcher returns a server plugin
 * that signals a channel on every incoming call. It also launches a coroutine that runs
 * runIdleExitLoop when the reactive query reports that no app or IDE processes are known. The loop
 * waits for either a signal or the timeout, restarting the wait after each signal, and cancels the
 * root job once a full timeout passes with no signal.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.applications.JetBrainsAppProcess
import com.jetbrains.app.daemon.applications.intellij.IntellijIdeProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag

import fleet.kernel.rete.collect
import fleet.kernel.rete.filterMaybe
import fleet.kernel.rete.query

import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

private val LOG = Logger.tag("IdleExitWatcher")

/**
 * Each incoming call restarts this wait, so a call at minute 3 pushes the earliest exit to minute
 * 8.
 */
internal val idleTimeout = 5.toDuration(DurationUnit.MINUTES)

fun CoroutineScope.initIdleExitWatcher(rootJob: Job): ApplicationPlugin<Unit> {
    // CONFLATED keeps at most one pending signal, so trySend never suspends the call handler and a
    // burst of calls collapses into a single wake-up.
    val requestActivity = Channel<Unit>(Channel.CONFLATED)

    val requestActivityPlugin = createApplicationPlugin("RequestActivity") {
        onCall {
            requestActivity.trySend(Unit)
        }
    }

    launch {
        query { hasNoActiveClients() }.filterMaybe { it }
            .collect {
                runIdleExitLoop(idleTimeout, requestActivity, rootJob)
            }
    }
    return requestActivityPlugin
}

// True when neither JetBrains app processes nor IDE processes are known, i.e. the daemon is idle
private fun hasNoActiveClients(): Boolean {
    return JetBrainsAppProcess.all().isEmpty() && IntellijIdeProcess.all().isEmpty()
}

suspend fun runIdleExitLoop(
    idleTimeout: Duration,
    requestActivity: ReceiveChannel<Unit>,
    rootJob: Job,
) {
    LOG.debug("No active client connections, will exit in $idleTimeout unless activity is detected")
    while (true) {
        val shouldExit = select {
            onTimeout(idleTimeout) {
                true
            }
            // A signal buffered before the loop started is received at once and only restarts the
            // wait.
            requestActivity.onReceive {
                false
            }
        }
        if (shouldExit) {
            LOG.info("Idle timeout expired, shutting down")
            rootJob.cancel(GracefulIdleExitException())
            return
        }
        // otherwise, rerun the timeout
    }
}
