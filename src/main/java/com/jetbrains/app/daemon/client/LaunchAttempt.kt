/*
 * Pairs a daemon launch result with the daemon version, when known.
 */
package com.jetbrains.app.daemon.client

internal data class LaunchAttempt(
    val result: DaemonLaunchResult,
    val bestEffortDaemonVersion: String?,
)
