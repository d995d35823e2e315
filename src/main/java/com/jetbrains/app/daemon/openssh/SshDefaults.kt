/*
 * Fallback ssh settings; the forwarding range 49152 to 65535 is the standard dynamic port block.
 */
package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.network.PortRange

object SshDefaults {
  val defaultDynamicForwardingPortRange: PortRange = PortRange(49152, 65535)
}
