package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.network.PortRange
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The OpenSSH settings of a call to the daemon's APIs: the default executable, and the dynamic port range asked for. */
class ApiOpenSshConfigImpl(dynamicForwardingPortRange: PortRange? = null) : OpenSshConfig {
  override val sshExecutableOverride: StateFlow<String?> = MutableStateFlow(null)
  override val dynamicForwardingPortRangeOverride: StateFlow<PortRange?> = MutableStateFlow(dynamicForwardingPortRange)
}
