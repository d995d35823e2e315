/*
 * Models an agent handshake's outcome as a sealed hierarchy, so a `when` over it must cover every
 * case: success, user cancellation, or a failure case grouped under Failed.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

sealed interface AgentHandshakeResult {
  data object Success : AgentHandshakeResult
  sealed interface Failed : AgentHandshakeResult
  data class Error(
    val errorMessage: String,
  ) : Failed

  data object ServerWillUpdate : Failed
  data class ClientFailure(
    val localVersion: AgentHandshakeVersionNumber,
    val remoteVersion: AgentHandshakeVersionNumber,
    val redeploy: Boolean,
  ) : Failed

  data class ServerFailure(
    val localVersion: AgentHandshakeVersionNumber,
    val minimalVersion: AgentHandshakeVersionNumber,
  ) : Failed

  /**
   * UserCancelled sits outside Failed, so a branch matching Failed does not catch a cancellation.
   */
  data object UserCancelled : AgentHandshakeResult
}
