package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.SshEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Gathers the errors among the process's events into its error state.
internal class OpenSshProcessErrorCollector(
  private val process: OpenSshProcess,
) : FlowCollector<SshEvent> {
  override suspend fun emit(value: SshEvent) {
    if (value is SshEvent.SshErrorEvent) {
      process.errorStateFlow.update { it + value.error }
    }
  }
}
