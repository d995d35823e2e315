/*
 * Carries an identifier and a mutable map of environment variables for an SSH run.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

interface SshContext {
  val id: String
  val environment: MutableMap<String, String>
}
