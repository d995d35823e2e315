/*
 * A sealed set of authentication and error events, so a when over SshEvent can be exhaustive
 * without an else branch.
 */
package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.ssh.SshError

sealed interface SshEvent {
  data class AuthenticationStarted(val host: String, val user: String) : SshEvent

  data class AuthenticationMethodStarted(val method: String) : SshEvent

  /**
   * Data objects carry no fields, so one shared instance stands for every occurrence.
   */
  data object AuthenticationFinished : SshEvent

  data object AuthenticationFailed : SshEvent

  data class SshErrorEvent(val error: SshError) : SshEvent

  data object AskpassRequested : SshEvent
}
