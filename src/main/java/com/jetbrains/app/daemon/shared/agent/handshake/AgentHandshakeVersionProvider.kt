/*
 * Holds version and minimalVersion together, and both are ordered by their number field only.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

public data class AgentHandshakeVersionProvider(
  val version: AgentHandshakeVersionNumber,
  val minimalVersion: AgentHandshakeVersionNumber,
)
