/*
 * Holds a version number, a date string and an agentVersion that may be null, in a form
 * kotlinx.serialization can serialize.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

@Serializable
public data class AgentVersion(
  val number: Int,
  val date: String,
  val agentVersion: String?,
)
