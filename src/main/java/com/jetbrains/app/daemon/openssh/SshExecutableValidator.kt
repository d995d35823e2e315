/*
 * Checks a path and reports either the client type and version, or failure.
 */
package com.jetbrains.app.daemon.openssh

interface SshExecutableValidator {
  fun validate(path: String): Result

  sealed interface Result {
    data class Success(val clientType: SshExecutableType, val version: String) : Result
    data object Failure : Result
  }
}
