/*
 * Declares the contract for opening an OpenSSH connection from a config, a prompt handler and
 * connection info.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshPromptHandler

interface SshConnectionService {
  suspend fun connect(config:OpenSshConfig,promptHandler:SshPromptHandler,connectionInfo:ConnectionInfo):OpenSshConnection
}
