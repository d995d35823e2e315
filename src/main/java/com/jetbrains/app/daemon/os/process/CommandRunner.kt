/*
 * Runs an external command on the IO dispatcher, writing its stdout and stderr together into a
 * temporary log file, and returns the exit code along with the log's text. The wait suspends on
 * the process's exit future. If that wait fails or the coroutine is cancelled, the process is
 * first asked to stop and then killed, each step given two seconds, before the original error is
 * rethrown. A failure to read the log is returned inside the result instead of being thrown.
 */
package com.jetbrains.app.daemon.os.process

import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await
import kotlin.time.Duration.Companion.seconds

object CommandRunner {
    private val CLEANUP_TIMEOUT = 2.seconds

    suspend fun runCapturingOutput(command: List<String>, configure: ProcessBuilder.() -> Unit = {}): CommandResult =
        withContext(Dispatchers.IO) {
            val outputLog = Files.createTempFile("jetbrainsd-exec-out", ".log")
            // The log file is deleted when this block ends, whether it returns normally or throws.
            AutoCloseable { Files.deleteIfExists(outputLog) }.use {
                val processBuilder = ProcessBuilder(command)
                processBuilder.configure()
                processBuilder
                    .redirectOutput(outputLog.toFile())
                    .redirectErrorStream(true)
                val process = processBuilder.start()
                // Closing stdin gives the child end-of-input at once, so a command that reads
                // input does not block.
                process.outputStream.close()
                val exitCode = try {
                    process.onExit().await().exitValue()
                } catch (exception: Throwable) {
                    // Don't leave the process running when waiting for it fails or is cancelled
                    try {
                        // NonCancellable lets the cleanup suspend even when cancellation is what
                        // triggered it.
                        withContext(NonCancellable) {
                            destroyAndAwait(process)
                        }
                    } catch (cleanupException: Throwable) {
                        exception.addSuppressed(cleanupException)
                    }
                    throw exception
                }
                val output = runCatching {
                    Files.readString(outputLog)
                }

                CommandResult(exitCode, output)
            }
        }

    private suspend fun destroyAndAwait(process: Process) {
        process.destroy()
        val quicklyExited = withTimeoutOrNull(CLEANUP_TIMEOUT) {
            process.onExit().await()
        }

        // Checking isAlive as well skips the forcible kill when the process exited just as the
        // timeout ran out.
        if (quicklyExited != null || !process.isAlive) {
            return
        }

        process.destroyForcibly()
        val forciblyExited = withTimeoutOrNull(CLEANUP_TIMEOUT) {
            process.onExit().await()
        }
        if (forciblyExited == null) {
            throw IOException("Failed to terminate process ${process.pid()} in $CLEANUP_TIMEOUT")
        }
    }

    data class CommandResult(val exitCode: Int, val output: Result<String>)
}
