package com.jetbrains.app.ssh

import com.jetbrains.app.daemon.openssh.SshConnectionId

/**
 * A connection to a remote host on which commands are run.
 */
interface SshConnection {
  val sshConnectionId: SshConnectionId

  suspend fun executeCommand(
    command: Array<String>,
    redirectStderrToStdout: Boolean,
    allocateDynamicProxy: Boolean,
    allocatePty: Boolean,
  ): SshProcess
}
