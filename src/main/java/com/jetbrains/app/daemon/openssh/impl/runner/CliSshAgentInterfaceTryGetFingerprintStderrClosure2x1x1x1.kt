package com.jetbrains.app.daemon.openssh.impl.runner

import kotlinx.coroutines.CoroutineScope

internal class CliSshAgentInterfaceTryGetFingerprintStderrClosure2x1x1x1(
  private val process: Process,
) : suspend (CoroutineScope) -> String {

  override suspend fun invoke(coroutineScope: CoroutineScope): String {
    return process.errorStream.readAllBytes().toString(Charsets.UTF_8)
  }
}
