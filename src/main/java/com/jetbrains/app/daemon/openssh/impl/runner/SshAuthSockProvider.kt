package com.jetbrains.app.daemon.openssh.impl.runner

/**
 * Interface for providing the SSH_AUTH_SOCK environment variable value.
 *
 * If SSH_AUTH_SOCK is set, it contains the path to the Unix domain socket
 * used to communicate with the agent.
 */
interface SshAuthSockProvider {
  /**
   * Returns the SSH_AUTH_SOCK environment variable value, or null if not set.
   */
  fun get(): String?
}
