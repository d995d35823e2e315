package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo

interface SshConfigDumper {
  /**
   * Dumps the SSH configuration using `ssh -G` for the given connection info.
   *
   * @param connectionInfo the SSH connection info
   * @return the output lines of `ssh -G`
   */
  suspend fun dumpConfig(sshExecutablePath: String, connectionInfo: ConnectionInfo): List<String>
}
