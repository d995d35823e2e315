/*
 * Points every request from a Ktor client at the agent over plain HTTP, using the given host and
 * port, and adds bearer authentication when a token exists.
 */
package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionDetails
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.http.URLProtocol

fun DefaultRequest.DefaultRequestBuilder.applyAgentConnectionDefaults(connectionDetails: AgentConnectionDetails) {
  url {
    protocol = URLProtocol.HTTP
    host = connectionDetails.host
    port = connectionDetails.port
  }
  // A null token skips this call, so no Authorization header is added.
  connectionDetails.authToken?.let { bearerAuth(it) }
}
