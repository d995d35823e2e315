/*
 * Blocks until stdout reaches end of stream, then returns everything read, decoded as UTF-8.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import kotlinx.coroutines.CoroutineScope

internal class ReadProcessStdout(
  private val process: Process,
) : suspend (CoroutineScope) -> String {

  override suspend fun invoke(coroutineScope: CoroutineScope): String {
    return process.inputStream.readAllBytes().toString(Charsets.UTF_8)
  }
}
