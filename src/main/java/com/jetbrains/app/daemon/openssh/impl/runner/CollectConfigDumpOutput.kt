/*
 * Collects all stdout lines, all stderr lines and the exit code of an already started process.
 * Both pipes are read at once, so neither can fill up and stall the process.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.SshConfigDumpException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.future.await

internal class CollectConfigDumpOutput(
  private val process: Process,
) : suspend (CoroutineScope) -> Triple<List<String>, List<String>, Int> {

  override suspend fun invoke(scope: CoroutineScope): Triple<List<String>, List<String>, Int> {
    // Inside coroutineScope, a failing child cancels its siblings, and its exception reaches the
    // catch below.
    return coroutineScope {
      try {
        // Start reading stdout and stderr while waiting for completion in parallel
        val stdoutLinesDeferred = async {
          process.inputStream.bufferedReader().readLines()
        }

        val stderrLinesDeferred = async {
          process.errorStream.bufferedReader().readLines()
        }

        val exitCodeDeferred = async {
          process.onExit().await().exitValue()
        }

        Triple(
          stdoutLinesDeferred.await(),
          stderrLinesDeferred.await(),
          exitCodeDeferred.await(),
        )
      } catch (e: Exception) {
        // Cancellation is rethrown as is; other failures become SshConfigDumpException.
        ensureActive()
        throw SshConfigDumpException("Failed to start SSH config dump process", e)
      }
    }
  }
}
