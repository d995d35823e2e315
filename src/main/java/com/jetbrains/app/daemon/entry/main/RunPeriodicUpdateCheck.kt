/*
 * Wraps periodicUpdateCheck as a coroutine block that RunDaemonServices launches as a lazy job.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.updates.periodicUpdateCheck

import kotlinx.coroutines.CoroutineScope

internal class RunPeriodicUpdateCheck : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        periodicUpdateCheck()
    }
}
