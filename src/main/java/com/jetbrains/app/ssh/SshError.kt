/*
 * Lists SSH client failures as a closed set, so callers can match them exhaustively. Conditions
 * with nothing more to say are objects. The others carry the host, path, command or output
 * involved.
 */
package com.jetbrains.app.ssh

/**
 * An error reported by the SSH client.
 */
sealed interface SshError {
  data object AuthenticationError : SshError
  data object ConnectionRefused : SshError
  data object ConnectionTimeout : SshError
  data object ForwardingProhibited : SshError
  data object HostUnreachable : SshError
  data object NoRouteToHost : SshError
  data class HostKeyVerificationFailed(val host: String) : SshError
  data class InaccessibleFile(val fileType: String, val path: String, val reason: String) : SshError
  data class KeyPermissionDenied(val keyPath: String) : SshError
  data class ProxyCommandFailed(val proxyCommand: String, val proxyOutput: List<String>) : SshError
  /**
   * Holds both agent socket settings that disagree: the IdentityAgent path and the SSH_AUTH_SOCK
   * value.
   */
  data class SshAgentConflict(val identityAgentPath: String, val sshAuthSock: String) : SshError
  data class TooWidePermissions(val keyPath: String) : SshError
  data class UnresolvedHostname(val hostname: String, val reason: String) : SshError
}
