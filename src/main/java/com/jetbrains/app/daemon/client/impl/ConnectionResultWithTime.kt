/*
 * Pairs one connection attempt's result with the monotonic time mark at which it finished.
 */
package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.DaemonConnectionResult
import kotlin.time.ComparableTimeMark

internal data class ConnectionResultWithTime(val result: DaemonConnectionResult, val finishedAt: ComparableTimeMark)
