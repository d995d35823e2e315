@file:JvmName("AgentSystemApiKt")

package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.client.AgentClient

/**
 * Obtains client for interacting with the agent's system service.
 */
fun AgentClient.agentSystemApi(): AgentSystemApi {
  return AgentSystemApiImpl(this)
}
