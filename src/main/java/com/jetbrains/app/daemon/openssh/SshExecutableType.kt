package com.jetbrains.app.daemon.openssh

import kotlinx.serialization.Serializable

/**
 * # NOTE
 *   this class is used to identify the client.
 *   Any changes will affect serialization format
 */
@Serializable
enum class SshExecutableType {
  OPENSSH_WINDOWS,
  OPENSSH,
}
