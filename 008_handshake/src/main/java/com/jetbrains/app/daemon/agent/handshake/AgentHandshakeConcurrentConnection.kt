package com.jetbrains.app.daemon.agent.handshake

import kotlinx.serialization.Serializable

@Serializable
data class AgentHandshakeConcurrentConnection(val identity: String)
