package com.jetbrains.app.daemon.agent.handshake

import kotlinx.serialization.Serializable

// Placeholder: the client capabilities carry no real data yet.
@Serializable
data class AgentHandshakeClientCapabilities(
  val dummy: String? = null,
)
