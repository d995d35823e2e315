package com.jetbrains.app.daemon.openssh.askpass

/**
 * The program ssh runs as `SSH_ASKPASS`, and the environment it needs.
 */
data class AskpassServiceInfo(
  val askpassExecutablePath: String?,
  val environment: Map<String, String>,
)
