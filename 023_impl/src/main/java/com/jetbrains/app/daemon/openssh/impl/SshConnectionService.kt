package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig

interface SshConnectionService {
  suspend fun connect(config:OpenSshConfig,connectionInfo:ConnectionInfo):OpenSshConnection?
}
