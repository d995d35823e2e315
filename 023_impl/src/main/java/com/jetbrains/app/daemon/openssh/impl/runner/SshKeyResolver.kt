package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo

interface SshKeyResolver {

  /**
   * Resolves SSH keys.
   *
   * @param keyPaths Explicitly provided private key paths
   * @param connectionInfo SSH connection information
   * @param disableAgent If true, skip agent-based key resolution
   * @param identityAgentOption State of the `IdentityAgent` option
   * @param listeners Listeners to notify about resolution
   * @return the resolved keys
   */
  suspend fun resolveKeys(
    keyPaths: List<String>,
    connectionInfo: ConnectionInfo,
    disableAgent: Boolean,
    identityAgentOption: String?,
    listeners: List<SshListener>
  ): ResolvedKeys?

}
