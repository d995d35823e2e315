package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SshConfigDumperImpl(
  internal val commandBuilder: SshCommandBuilderImpl = SshCommandBuilderImpl(),
) : SshConfigDumper {

  /**
   * Runs the config dump for the given ssh executable on the IO dispatcher.
   */
  override suspend fun dumpConfig(sshExecutable: String, connectionInfo: ConnectionInfo): List<String> =
    withContext(Dispatchers.IO, RunSshConfigDump(connectionInfo, this, sshExecutable))
}
