package com.jetbrains.app.daemon.openssh.impl.runner

import kotlinx.coroutines.CoroutineScope

// Waits for the ssh process to finish and cleans up afterwards, also when waiting fails.
internal class CleanupAfterSshProcess(
    private val process: OpenSshProcess,
    private val dynamicPortForSshAgentProxy: DynamicPortAllocator.Port?,
    private val runner: OpenSshAskpassRunner,
    private val sshContext: AskpassSshContext
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            process.awaitFinished()
        } catch (e: Throwable) {
            cleanup(dynamicPortForSshAgentProxy, runner, sshContext)
            throw e
        }

        cleanup(dynamicPortForSshAgentProxy, runner, sshContext)
    }
}
