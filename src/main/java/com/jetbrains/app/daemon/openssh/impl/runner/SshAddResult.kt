/*
 * Models the three ssh-add outcomes for exhaustive matching.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

/**
 * Result of an `ssh-add` operation.
 */
sealed interface SshAddResult {
  data object Success : SshAddResult
  /**
   * Only errorMessage is public, while exitCode stays private.
   */
  data class Failure(private val exitCode: Int, val errorMessage: String) : SshAddResult
  data object CancelledByUser : SshAddResult
}
