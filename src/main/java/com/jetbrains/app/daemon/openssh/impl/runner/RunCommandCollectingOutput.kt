/*
 * Runs a command and returns its stdout, stderr and exit code. The three readers run as concurrent
 * children, so neither pipe fills up while the other is read. On timeout, the exit-code child
 * destroys the process in its finally block. That ends the streams, so the blocking reads return
 * and TimeoutCancellationException reaches the caller.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

// Starts the command and collects its stdout, stderr and exit code, giving up after 15 seconds.
internal class RunCommandCollectingOutput(
    private val command: Array<String>
) : suspend (CoroutineScope) -> Triple<String, String, Int> {
    override suspend fun invoke(scope: CoroutineScope): Triple<String, String, Int> {
        // Started before the timeout begins, so a failure to start throws directly from here.
        val process = ProcessBuilder(*command).start()

        return withTimeout(15.seconds) {
            coroutineScope {
                val asyncStdout = async(block = ReadProcessStdout(process))
                val asyncStderr = async(block = ReadProcessStderr(process))
                val asyncExitCode = async(block = AwaitProcessExitCode(process))

                Triple(
                    asyncStdout.await(),
                    asyncStderr.await(),
                    asyncExitCode.await()
                )
            }
        }
    }
}
