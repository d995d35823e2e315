package com.jetbrains.app.daemon.openssh.impl.runner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

// Starts the command and collects its stdout, stderr and exit code, giving up after 15 seconds.
internal class CliSshAgentInterfaceTryGetFingerprintClosure2(
    private val command: Array<String>
) : suspend (CoroutineScope) -> Triple<String, String, Int> {
    override suspend fun invoke(scope: CoroutineScope): Triple<String, String, Int> {
        val process = ProcessBuilder(*command).start()

        return withTimeout(15.seconds) {
            coroutineScope {
                val asyncStdout = async(block = CliSshAgentInterfaceTryGetFingerprintStdoutClosure2x1x1x1(process))
                val asyncStderr = async(block = CliSshAgentInterfaceTryGetFingerprintStderrClosure2x1x1x1(process))
                val asyncExitCode = async(block = CliSshAgentInterfaceTryGetFingerprintExitCodeClosure2x1x1x1(process))

                Triple(
                    asyncStdout.await(),
                    asyncStderr.await(),
                    asyncExitCode.await()
                )
            }
        }
    }
}
