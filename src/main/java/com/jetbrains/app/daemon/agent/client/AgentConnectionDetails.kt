package com.jetbrains.app.daemon.agent.client

import java.net.Proxy

/**
 * Contains agent connection details.
 */
data class AgentConnectionDetails(
    val host: String,
    val port: Int,
    val authToken: String?,
    val proxy: Proxy?,
)
