package com.jetbrains.app.daemon.agent.handshake

import kotlinx.serialization.Serializable

@Serializable
data class AgentHandshakeConcurrentConnectionsCapability(
  val concurrentConnections: List<AgentHandshakeConcurrentConnection>,
  val concurrentConnectionsSupport: Boolean,
)
