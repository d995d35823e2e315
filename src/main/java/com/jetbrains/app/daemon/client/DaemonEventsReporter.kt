/*
 * Declares the callbacks that daemon client code uses to report its own start, each launch
 * attempt, a daemon that is unresponsive after launch, and not-connected milestones.
 */
package com.jetbrains.app.daemon.client

import kotlin.time.Duration

/**
 * Reports daemon-related events.
 */
public interface DaemonEventsReporter {
    public fun onDaemonClientStarted(requiredVersion: String)
    public fun reportLaunchAttempt(
        source: LaunchSource,
        launchResult: DaemonLaunchResult,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        duration: Duration,
        bestEffortDaemonVersion: String?,
    )
    public fun reportDaemonUnresponsiveAfterLaunch(
        source: LaunchSource,
        totalAttempts: Int,
        consecutiveAttempt: Int,
        bestEffortDaemonVersion: String?,
    )

    /**
     * This has an empty default body, so an implementation may leave this event out without
     * overriding it.
     */
    public fun reportNotConnected(
        connectCycleId: String,
        milestone: Duration,
        previousDaemonVersion: String?,
        bestEffortDaemonVersion: String?,
    ) {}

    public enum class LaunchSource {
        CURRENT_INSTALLED,
        BUNDLED,
    }
}
