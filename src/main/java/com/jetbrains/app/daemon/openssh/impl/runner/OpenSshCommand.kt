/*
 * Describes the two kinds of request an OpenSSH runner can be asked to start, as a sealed set so
 * callers can match on them exhaustively. Both kinds carry a prompt handler and a flag for
 * redirecting stderr.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.SshPromptHandler
import java.net.InetAddress

sealed interface OpenSshCommand {
  val redirectStderr: Boolean
  val promptHandler: SshPromptHandler

  data class Execute(
    val command: List<String>,
    val allocatePty: Boolean,
    val withDynamicProxy: Boolean,
    override val redirectStderr: Boolean,
    override val promptHandler: SshPromptHandler,
  ) : OpenSshCommand

  /**
   * Forwards connections on [localAddress]:[localPort] to [remoteLocalAddress]:[remotePort] on the remote side.
   */
  data class ForwardLocalPort(
    val localAddress: InetAddress,
    val localPort: Int,
    val remoteLocalAddress: InetAddress,
    val remotePort: Int,
    override val promptHandler: SshPromptHandler,
  ) : OpenSshCommand {
    /**
     * Port forwarding always reports false here, because this type has no constructor parameter to
     * change it.
     */
    override val redirectStderr: Boolean = false
  }
}
