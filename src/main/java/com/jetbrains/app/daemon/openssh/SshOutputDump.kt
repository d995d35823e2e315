package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.ssh.SshProcess

interface SshOutputDump {
  /**
   * Writes the output of [process] to files, each line passed through [filter]
   */
  fun dumpOutput(id: SshConnectionId, process: SshProcess, filter: SshOutputDumpFilter)

  /**
   * Cleans up what the dump has produced
   */
  suspend fun cleanup()
}
