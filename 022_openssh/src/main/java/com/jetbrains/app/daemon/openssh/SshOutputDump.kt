package com.jetbrains.app.daemon.openssh

interface SshOutputDump {
  /**
   * Cleans up what the dump has produced
   */
  suspend fun cleanup()
}
