package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionDetails

import io.ktor.client.HttpClient

/**
 * Builds HTTP clients for an agent connection.
 */
internal interface AgentTransportFactory {
    fun createHttpClient(connectionDetails: AgentConnectionDetails): HttpClient
}
