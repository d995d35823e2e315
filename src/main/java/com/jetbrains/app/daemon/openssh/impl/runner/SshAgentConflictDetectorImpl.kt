/*
 * Checks whether a connection that uses the system ssh agent would use a different agent socket
 * than SSH_AUTH_SOCK. It compares the IdentityAgent value parsed from the dumped ssh configuration
 * with the provider's value. On a mismatch it logs a warning and returns an SshAgentConflict that
 * carries both paths.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.ssh.SshError

private val LOG = Logger.tag("daemon-ssh")

internal class SshAgentConflictDetectorImpl(
  private val sshAuthSockProvider: SshAuthSockProvider = EnvironmentSshAuthSockProvider(),
) : SshAgentConflictDetector {
  override fun detectConflict(dumpedConfig: List<String>, connectionInfo: ConnectionInfo): SshError.SshAgentConflict? {
    if (!connectionInfo.shouldUseSystemSshAgent) {
      return null
    }

    val parser = SshConfigParser(dumpedConfig)
    val identityAgentPath = parser.identityAgent
    val sshAuthSock = sshAuthSockProvider.get()
    // A conflict needs both values known and unequal. The comparison is exact string equality, so
    // '/tmp/a' and '/tmp/a/' count as a conflict.
    if (sshAuthSock == null || identityAgentPath == null || identityAgentPath == sshAuthSock) {
      return null
    }

    LOG.warn(
      """
        |Detected a conflict in ssh-agent configuration for '${connectionInfo.getUsernameHostString()}'
        |SSH uses IdentityAgent at path: '$identityAgentPath'
        |SSH_AUTH_SOCK is set to: '$sshAuthSock'
        |Will set SSH_AUTH_SOCK to IdentityAgent path
      """.trimMargin(),
    )

    return SshError.SshAgentConflict(identityAgentPath, sshAuthSock)
  }

  private fun ConnectionInfo.getUsernameHostString(): String {
    return if (userName != null) "$userName@$host" else host
  }
}
