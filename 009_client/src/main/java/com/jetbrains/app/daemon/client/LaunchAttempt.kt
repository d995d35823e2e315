package com.jetbrains.app.daemon.client

private data class LaunchAttempt(
    val result: DaemonLaunchResult,
    val bestEffortDaemonVersion: String?,
)
