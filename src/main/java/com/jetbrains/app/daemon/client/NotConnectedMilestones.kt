/*
 * Thirteen rising delays, from 5 to 300 seconds, converted once into Duration values when the file
 * loads.
 */
package com.jetbrains.app.daemon.client

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal val NOT_CONNECTED_MILESTONES: List<Duration> =
    listOf(5, 10, 15, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300).map { it.toDuration(DurationUnit.SECONDS) }
