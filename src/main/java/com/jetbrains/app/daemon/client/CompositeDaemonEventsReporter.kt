/*
 * Sends every daemon event to each of several reporters, in list order. Each of the four methods
 * wraps each reporter's call in its own try/catch. A reporter that throws an Exception is logged
 * with a warning under its class name and then skipped. The remaining reporters still receive the
 * event, and nothing is rethrown, so callers never see a reporter's failure.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import kotlin.time.Duration

/**
 * A [DaemonEventsReporter] that fans out to multiple reporters.
 * Each reporter is called in sequence.
 *
 * @param reporters list of reporters (must be >1)
 */
public class CompositeDaemonEventsReporter(
    private val reporters: List<DaemonEventsReporter>,
    private val logger: Logger,
) : DaemonEventsReporter {

    /**
     * A list of size 1 throws IllegalArgumentException here and a list of size 2 passes, so the
     * fan-out always has at least two targets.
     */
    init {
        require(reporters.size > 1) { "At least 2 reporters must be provided, got ${reporters.size}" }
    }

    override fun onDaemonClientStarted(requiredVersion: String) {
        reporters.forEach { r ->
            try {
                r.onDaemonClientStarted(requiredVersion)
            } catch (e: Exception) {
                // Only Exception subclasses are caught, so an Error still escapes and stops the
                // loop for the remaining reporters.
                logger.warn("Reporter ${r.javaClass.simpleName} failed to report client start", e)
            }
        }
    }

    override fun reportLaunchAttempt(
        source: DaemonEventsReporter.LaunchSource,
        launchResult: DaemonLaunchResult,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        duration: Duration,
        bestEffortDaemonVersion: String?,
    ) {
        reporters.forEach { r ->
            try {
                r.reportLaunchAttempt(source, launchResult, totalAttempts, consecutiveAttempt, duration, bestEffortDaemonVersion)
            } catch (e: Exception) {
                logger.warn("Reporter ${r.javaClass.simpleName} failed to report launch attempt", e)
            }
        }
    }

    override fun reportDaemonUnresponsiveAfterLaunch(
        source: DaemonEventsReporter.LaunchSource,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        bestEffortDaemonVersion: String?,
    ) {
        reporters.forEach { r ->
            try {
                r.reportDaemonUnresponsiveAfterLaunch(source, totalAttempts, consecutiveAttempt, bestEffortDaemonVersion)
            } catch (e: Exception) {
                logger.warn("Reporter ${r.javaClass.simpleName} failed to report daemon unresponsive after launch", e)
            }
        }
    }

    override fun reportNotConnected(
        connectCycleId: String,
        milestone: Duration,
        previousDaemonVersion: String?,
        bestEffortDaemonVersion: String?,
    ) {
        // This is overridden even though the interface gives the method an empty default body, so
        // reporters that implement it still receive the event.
        reporters.forEach { r ->
            try {
                r.reportNotConnected(connectCycleId, milestone, previousDaemonVersion, bestEffortDaemonVersion)
            } catch (e: Exception) {
                logger.warn("Reporter ${r.javaClass.simpleName} failed to report not-connected milestone", e)
            }
        }
    }
}
