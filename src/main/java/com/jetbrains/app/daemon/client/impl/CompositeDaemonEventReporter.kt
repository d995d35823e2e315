/*
 * Sends each daemon event to every reporter in list order, so one event source feeds several
 * sinks. A reporter that throws an Exception is logged at warn level with its class name and then
 * skipped, and the reporters after it still receive the event. Other Throwables are not caught and
 * propagate to the caller. All four methods follow this pattern and keep no state beyond the fixed
 * list.
 */
package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonProcessInfo
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import kotlin.time.Duration
import kotlin.uuid.Uuid

internal class CompositeDaemonEventReporter(
    private val reporters: List<DaemonEventReporter>,
    private val logger: Logger
) : DaemonEventReporter {
    init {
        val size = reporters.size
        // composeEventReporter builds this class only when there are extra reporters, and it
        // always puts the logging reporter first, so that path passes two or more. A shorter list
        // fails here with IllegalArgumentException.
        require(size > 1) { "At least 2 reporters must be provided, got $size" }
    }

    override fun onDaemonClientStarted(requiredVersion: String) {
        reporters.forEach { reporter ->
            try {
                reporter.onDaemonClientStarted(requiredVersion)
            } catch (e: Exception) {
                // The simple name of the failing reporter's runtime class is the only thing that
                // tells the log which sink failed.
                logger.warn("Reporter ${reporter.javaClass.simpleName} failed to report client start", e)
            }
        }
    }

    override fun reportConnectionAttempt(
        iteration: Int,
        iterationId: Uuid,
        attempt: Int,
        source: DaemonEventReporter.LaunchSource,
        subAttempt: Int,
        beforeAttemptDuration: Duration,
        attemptDuration: Duration,
        elapsedSinceIterationStart: Duration,
        result: DaemonConnectionResult
    ) {
        reporters.forEach { reporter ->
            try {
                // All nine arguments go to each reporter unchanged and in the same order.
                reporter.reportConnectionAttempt(
                    iteration,
                    iterationId,
                    attempt,
                    source,
                    subAttempt,
                    beforeAttemptDuration,
                    attemptDuration,
                    elapsedSinceIterationStart,
                    result
                )
            } catch (e: Exception) {
                logger.warn("Reporter ${reporter.javaClass.simpleName} failed to report connection attempt", e)
            }
        }
    }

    override fun reportConnected(
        iteration: Int,
        iterationId: Uuid,
        downtime: Duration,
        attempts: Int,
        connectedTo: DaemonProcessInfo
    ) {
        reporters.forEach { reporter ->
            try {
                reporter.reportConnected(iteration, iterationId, downtime, attempts, connectedTo)
            } catch (e: Exception) {
                logger.warn("Reporter ${reporter.javaClass.simpleName} failed to report connected", e)
            }
        }
    }

    override fun reportDisconnected(iteration: Int, iterationId: Uuid, uptime: Duration, disconnectedFrom: DaemonProcessInfo) {
        reporters.forEach { reporter ->
            try {
                reporter.reportDisconnected(iteration, iterationId, uptime, disconnectedFrom)
            } catch (e: Exception) {
                logger.warn("Reporter ${reporter.javaClass.simpleName} failed to report disconnected", e)
            }
        }
    }
}
