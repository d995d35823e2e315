package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.Serializable

/** Asks the daemon to deploy the agent of [agentVersion] on the SSH connection registered as [connectionHandle]. */
@Serializable
class AgentDeployRequest(
    val connectionHandle: String,
    val agentVersion: String,
) {
    override fun toString(): String = "AgentDeployRequest(connectionHandle=$connectionHandle, agentVersion=$agentVersion)"

    class Builder {
        lateinit var connectionHandle: String
        lateinit var agentVersion: String

        internal fun build(): AgentDeployRequest = AgentDeployRequest(connectionHandle = connectionHandle, agentVersion = agentVersion)
    }
}

fun AgentDeployRequest(block: AgentDeployRequest.Builder.() -> Unit): AgentDeployRequest = AgentDeployRequest.Builder().apply(block).build()
