package com.jetbrains.app.daemon.openssh.impl.runner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

internal class CliSshAgentInterfaceTryGetFingerprintExitCodeClosure2x1x1x1(
  private val process: Process,
) : suspend (CoroutineScope) -> Int {

  override suspend fun invoke(coroutineScope: CoroutineScope): Int {
    return process.onExit().await().exitValue()
  }
}
