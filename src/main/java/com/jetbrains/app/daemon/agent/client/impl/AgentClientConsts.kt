/*
 * Holds the timing and retry limits used by agent clients, covering launch retry delays, the
 * request retry cap, the ping interval and the HTTP timeout.
 */
package com.jetbrains.app.daemon.agent.client.impl

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object AgentClientConsts {
    val minLaunchRetryDelay: Duration = 1.toDuration(DurationUnit.SECONDS)
    val maxLaunchRetryDelay: Duration = 1.toDuration(DurationUnit.MINUTES)
    const val MIN_LAUNCH_RETRY_DELAY_ATTEMPTS = 10
    const val MAX_LAUNCH_RETRY_DELAY_ATTEMPTS = 50
    const val MAX_REQUEST_RETRIES = 10
    val pingDelay: Duration = 10.toDuration(DurationUnit.SECONDS)
    /**
     * Stored as whole milliseconds, so 15 minutes becomes 900000.
     */
    val httpClientTimeout: Long = 15.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
}
