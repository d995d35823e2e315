/*
 * Defines the agent's serializable login state, which is either an account together with its token
 * or no login at all.
 */
package com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Agent authentication state.
 */
@Serializable
public sealed interface AgentAuthState {
  /**
   * Each SerialName value is the tag that marks which variant was encoded.
   */
  @Serializable
  @SerialName("logged-in")
  public data class LoggedIn(val account: JbAccount, val token: JbAuthToken) : AgentAuthState

  @Serializable
  @SerialName("logged-out")
  public data object LoggedOut : AgentAuthState
}
