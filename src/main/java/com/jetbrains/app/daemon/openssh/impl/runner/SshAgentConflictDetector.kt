/*
 * Declares a single check that inspects dumped config lines for a connection and returns an
 * agent-conflict error or null.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.ssh.SshError

interface SshAgentConflictDetector {
  fun detectConflict(dumpedConfig: List<String>, connectionInfo: ConnectionInfo): SshError.SshAgentConflict?
}
