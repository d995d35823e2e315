package com.jetbrains.app.daemon.endpoints.remDev.server

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

import kotlin.time.Duration.Companion.seconds

/**
 * A backend that is not running is first reported as running without a join link,
 * and only after 10 seconds as not running.
 */
internal class DelayNotRunningStatus :
    suspend (FlowCollector<BackendStatus>, BackendStatus) -> Unit {

    override suspend fun invoke(collector: FlowCollector<BackendStatus>, status: BackendStatus) {
        if (status is BackendStatus.NotRunning) {
            collector.emit(BackendStatus.Running(null))
            delay(10.seconds)
        }
        collector.emit(status)
    }
}
