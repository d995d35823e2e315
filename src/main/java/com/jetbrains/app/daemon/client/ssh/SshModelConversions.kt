/*
 * Translates SSH errors received over the websocket protocol into the app's internal SshError
 * model, copying each error's fields across.
 */
package com.jetbrains.app.daemon.client.ssh

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshError as WsSshError
import com.jetbrains.app.ssh.SshError

/**
 * The when is an expression, so it must cover every WsSshError case; only UnknownError yields
 * null.
 */
fun WsSshError.toInternal(): SshError? =
  when (this) {
    is WsSshError.AuthenticationError -> SshError.AuthenticationError
    is WsSshError.ConnectionRefused -> SshError.ConnectionRefused
    is WsSshError.ConnectionTimeout -> SshError.ConnectionTimeout
    // Matched by value rather than with an is check.
    WsSshError.ForwardingProhibited -> SshError.ForwardingProhibited
    is WsSshError.HostKeyVerificationFailed -> SshError.HostKeyVerificationFailed(host)
    is WsSshError.HostUnreachable -> SshError.HostUnreachable
    is WsSshError.InaccessibleFile -> SshError.InaccessibleFile(fileType, path, reason)
    is WsSshError.SshAgentConflict -> SshError.SshAgentConflict(identityAgentPath, sshAuthSock)
    is WsSshError.TooWidePermissions -> SshError.TooWidePermissions(keyPath)
    is WsSshError.UnknownError -> null
    is WsSshError.UnresolvedHostname -> SshError.UnresolvedHostname(hostname, reason)
  }
