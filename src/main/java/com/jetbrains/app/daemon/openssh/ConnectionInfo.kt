/*
 * Holds the settings for one ssh connection: host, user, port, keys, config sources, executable
 * paths, environment and timeout.
 */
package com.jetbrains.app.daemon.openssh

/**
 * All three Boolean switches default to true, and sshAddExecutablePath is private, so only this
 * class reads it.
 */
data class ConnectionInfo(
  val host: String,
  val userName: String?,
  val port: Int?,
  val privateKeyPaths: List<String>?,
  val sshConfigPath: String?,
  val shouldUseSystemConfiguration: Boolean = true,
  val shouldUseSystemSshAgent: Boolean = true,
  val shouldAskForPassword: Boolean = true,
  val sshExecutablePath: String? = null,
  private val sshAddExecutablePath: String? = null,
  val askpassExecutablePath: String? = null,
  val environment: Map<String, String>,
  val connectionTimeoutMillis: Long? = null,
)
