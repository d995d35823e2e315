package com.jetbrains.app.daemon.openssh

/**
 * Identifies a connection: `user@host:port#hash`.
 */
data class SshConnectionId(val id: String) {
  override fun toString(): String = id
}
