/*
 * Lets many coroutines share one wait for recovery. The first awaitRecovery caller installs a
 * deferred that later callers also wait on. completeRecovery releases and clears it, and
 * awaitRecoveryRequest suspends until someone is waiting.
 */
package com.jetbrains.app.daemon.client.impl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate

class RecoveryGate(private val cs: CoroutineScope) {
    private val _state = MutableStateFlow<CompletableDeferred<Unit>?>(null)

    suspend fun awaitRecovery() {
        val waitJob = CompletableDeferred<Unit>(parent = cs.coroutineContext[Job])
        val previousWaitJob = _state.getAndUpdate { it ?: waitJob }
        if (previousWaitJob == null) {
            waitJob.await()
        } else {
            // The unused deferred is a child of the scope's job, so it is cancelled to keep it
            // from staying incomplete under that job.
            waitJob.cancel()
            previousWaitJob.await()
        }
    }

    fun completeRecovery() {
        _state.getAndUpdate { null }?.complete(Unit)
    }

    suspend fun awaitRecoveryRequest() {
        _state.first { it != null }
    }
}
