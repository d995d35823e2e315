@file:JvmName("AgentAuthnWsApiKt")

package com.jetbrains.app.daemon.agent.endpoints.authn.client.ws

import com.jetbrains.app.daemon.agent.client.AgentClient

/**
 * Obtains client for interacting with AgentAuthn service.
 */
fun AgentClient.agentAuthnWsApi(): AgentAuthnWsApi {
  return AgentAuthnWsApiImpl(this)
}
