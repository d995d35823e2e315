package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.ssh.SshProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * This function performs following mechanics
 *   - awaits for process to finish, if timeout exceeds then the process is forcibly closed
 *   - finally awaits for the termination and returns the exit code
 */
suspend fun SshProcess.awaitOrKill(timeout: Duration): Int {
  val exitCodeOrNull = withContext(Dispatchers.IO) {
    withTimeoutOrNull(timeout) {
      awaitFinished()
    }
  }
  if (exitCodeOrNull != null) {
    return exitCodeOrNull
  }
  close(true)
  return awaitFinished()
}
