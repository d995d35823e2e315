/*
 * Error for dynamic port forwarding that also carries the PortRange involved.
 */
package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.network.PortRange

class SshDynamicPortForwardingException(message: String, val portRange: PortRange) : SshException(message)
