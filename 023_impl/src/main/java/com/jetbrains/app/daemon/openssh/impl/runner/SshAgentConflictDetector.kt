package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.ssh.SshError

internal interface SshAgentConflictDetector {
  fun detectConflict(keyPaths: List<String>, sshConnectionInfo: ConnectionInfo): SshError.SshAgentConflict?
}
