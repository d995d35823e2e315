/*
 * Adapts awaitFinished on the SSH process to a block that takes a scope, so withTimeoutOrNull can
 * run it and return its Int result.
 */
package com.jetbrains.app.daemon.agent.deploy.daemon

import com.jetbrains.app.ssh.SshProcess
import kotlinx.coroutines.CoroutineScope

internal class AwaitProcessFinished(
  private val process: SshProcess
) : suspend (CoroutineScope) -> Int {
  override suspend fun invoke(scope: CoroutineScope): Int =
    process.awaitFinished()
}
