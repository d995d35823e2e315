package com.jetbrains.app.daemon.agent.deploy.daemon

import com.jetbrains.app.ssh.SshProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Cancels the agent connection once the deployed process ends, normally or not.
internal class CancelAgentConnectionOnExit(
  private val deployedProcess: SshProcess,
  private val agentConnectionJob: Job
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      deployedProcess.awaitFinished()
    } finally {
      agentConnectionJob.cancel()
    }
  }
}
