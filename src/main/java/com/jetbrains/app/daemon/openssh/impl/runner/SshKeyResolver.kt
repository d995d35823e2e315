package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo

interface SshKeyResolver {

  /**
   * Resolves SSH keys.
   *
   * @param identityFiles Private key paths from the dumped ssh config
   * @param connectionInfo SSH connection information
   * @param shouldUseAgent If false, skip agent-based key resolution
   * @param identityAgentPath State of the `IdentityAgent` option
   * @param sshListeners Listeners to notify about resolution
   * @return the resolved keys
   */
  suspend fun resolveKeys(
    identityFiles: List<String>,
    connectionInfo: ConnectionInfo,
    shouldUseAgent: Boolean,
    identityAgentPath: String?,
    sshListeners: List<SshListener>
  ): ResolvedKeys

}
