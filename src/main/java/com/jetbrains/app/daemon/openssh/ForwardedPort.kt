/*
 * Pairs a local address and port with a remote one; data class equality compares all four fields.
 */
package com.jetbrains.app.daemon.openssh

import java.net.InetAddress

data class ForwardedPort(
  private val localAddress: InetAddress,
  private val localPort: Int,
  private val remoteAddress: InetAddress,
  private val remotePort: Int,
)
