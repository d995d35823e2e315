package com.jetbrains.app.daemon.openssh.impl.runner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

internal class AwaitProcessExitCode(
  private val process: Process,
) : suspend (CoroutineScope) -> Int {

  override suspend fun invoke(coroutineScope: CoroutineScope): Int {
    // Destroying the process on a timeout ends its streams, so the blocking reads beside this one return too.
    return try { process.onExit().await().exitValue() } finally { process.destroy() }
  }
}
