/*
 * A coroutine block that drains a child process's error stream into the debug log.
 */
package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.CoroutineScope

private val LOG = Logger.tag("launch")

// Logs the stderr of the `--version` process line by line.
internal class LogVersionProcessStderr(
    private val process: Process,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val logger = LOG.tag("--version stderr")
        // forEachLine blocks the thread until the process closes stderr and never checks for
        // cancellation, so this block ends only when the stream ends.
        process.errorStream.bufferedReader().forEachLine {
            logger.debug(it)
        }
    }
}
