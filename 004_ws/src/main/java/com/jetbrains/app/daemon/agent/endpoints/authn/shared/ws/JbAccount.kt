/*
 * Serializable account record held by the logged-in state, in which every field is a required
 * string.
 */
package com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws

import kotlinx.serialization.Serializable

@Serializable
public data class JbAccount(
  val id: String,
  val fullName: String,
  val jbaLogin: String,
  val email: String,
)
