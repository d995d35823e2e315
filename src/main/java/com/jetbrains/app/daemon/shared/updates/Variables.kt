/*
 * Holds the update host and the first check delay, each read once from the environment.
 */
package com.jetbrains.app.daemon.shared.updates

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds

// Both values can be overridden through environment variables
val daemonUpdateHost = System.getenv("JETBRAINS_DAEMON_UPDATE_HOST")
    ?: "https://updates-check.example"

/**
 * An unset or non-numeric value means one day.
 */
val defaultUpdateCheckDelay = System.getenv(
    "JETBRAINS_DAEMON_UPDATE_INITIAL_DELAY_SECONDS"
)?.toLongOrNull()?.seconds ?: 1.days
