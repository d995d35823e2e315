@file:JvmName("AgentSystemWsApiKt")

package com.jetbrains.app.daemon.agent.endpoints.system.client.ws

import com.jetbrains.app.daemon.agent.client.AgentClient

/**
 * Obtains client for the agent's system WebSocket service.
 */
fun AgentClient.agentSystemWsApi(): AgentSystemWsApi {
  return AgentSystemWsApiImpl(this)
}
