/*
 * Failure exception holding the SSH errors and the exit code, which may be null.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.ssh.SshError

class DeployAgentFailed(
  val sshErrors: List<SshError>,
  val exitCode: Int?,
) : Exception() {
  /**
   * The message is built on each read; a null exitCode prints as "null", and the errors are joined
   * one per line.
   */
  override val message: String
    get() = "Exit Code: $exitCode. Errors: ${sshErrors.joinToString("\n")}"
}
