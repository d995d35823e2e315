package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import java.net.InetAddress

/**
 * Abstraction for building SSH command arguments and environment variables.
 */
interface SshCommandBuilder {
  /**
   * Builds the complete SSH command for executing a remote command.
   *
   * @param connectionInfo SSH connection parameters
   * @param command the command to execute on the remote host
   * @param identityKeys list of identity key file paths to use with -i flag
   * @param dynamicForwardingPort optional port for dynamic SOCKS proxy forwarding (-D flag)
   * @param allocatePty whether to allocate a pseudo-terminal (-tt) or disable it (-T)
   * @return array of command arguments
   */
  fun buildExecCommand(
    sshExecutable: String,
    connectionInfo: ConnectionInfo,
    command: List<String>,
    identityKeys: List<String>,
    dynamicForwardingPort: Int?,
    allocatePty: Boolean,
  ): Array<String>

  /**
   * Builds the SSH command for setting up port forwarding.
   *
   * @param connectionInfo SSH connection parameters
   * @param identityKeys list of identity key file paths to use with -i flag
   * @param localAddress the local address to bind
   * @param localPort the local port to bind
   * @param remoteAddress the remote address to forward to
   * @param remotePort the remote port to forward to
   * @return array of command arguments
   */
  fun buildPortForwardingCommand(
    sshExecutable: String,
    connectionInfo: ConnectionInfo,
    identityKeys: List<String>,
    localAddress: InetAddress,
    localPort: Int,
    remoteAddress: InetAddress,
    remotePort: Int,
  ): Array<String>

  /**
   * Builds the environment variables for SSH processes.
   * This is used to set SSH_ASKPASS and related variables, plus the connection's and additional variables.
   *
   * @param connectionInfo SSH connection parameters
   * @return map of environment variable name to value
   */
  fun buildEnvironment(
    connectionInfo: ConnectionInfo,
    additionalEnv: Map<String, String>,
  ): Map<String, String>
}
