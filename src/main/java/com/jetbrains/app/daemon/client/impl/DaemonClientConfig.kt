/*
 * Holds the daemon client's fixed timings and connection limits. launchRetryDelay turns an attempt
 * number into the pause before the next launch attempt.
 */
package com.jetbrains.app.daemon.client.impl

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

internal class DaemonClientConfig {
    val minLaunchRetryDelay = 1.seconds
    private val maxLaunchRetryDelay = 1.minutes

    val minLaunchRetryDelayAttempts = 10
    private val maxLaunchRetryDelayAttempts = 50

    val pingDelay = 5.seconds

    val maxConnections: Int = 1000
    val maxConnectionsPerDaemonSocket: Int = 100

    fun launchRetryDelay(attempt: Int): Duration {
        require(attempt > 0) { "Unexpected attempt number $attempt" }
        return when {
            attempt <= minLaunchRetryDelayAttempts -> minLaunchRetryDelay
            attempt < maxLaunchRetryDelayAttempts -> {
                val totalRise = maxLaunchRetryDelay - minLaunchRetryDelay
                // The delay rises linearly from 1s after attempt 10 to 1 minute at attempt 50. For
                // example, attempt 30 is 20/40 = 0.5 of the 59s rise, which gives 1s + 29.5s =
                // 30.5s.
                val currentPortionOfTotalRise = (attempt - minLaunchRetryDelayAttempts).toDouble() / (maxLaunchRetryDelayAttempts - minLaunchRetryDelayAttempts)
                minLaunchRetryDelay + (totalRise * currentPortionOfTotalRise)
            }

            else -> maxLaunchRetryDelay
        }
    }
}
