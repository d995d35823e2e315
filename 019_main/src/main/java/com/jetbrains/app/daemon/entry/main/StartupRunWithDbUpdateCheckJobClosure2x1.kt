package com.jetbrains.app.daemon.entry.main

// [M] issue 14: import com.jetbrains.app.daemon.updates.periodicUpdateCheck

import kotlinx.coroutines.CoroutineScope

internal class StartupRunWithDbUpdateCheckJobClosure2x1 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // [M] issue 14: periodicUpdateCheck()
    }
}
