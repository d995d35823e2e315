package com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws

import kotlinx.serialization.Serializable

/**
 * Represents data by which an agent can be authenticated.
 */
@Serializable
data class AgentCredentials(val account: JbAccount, val token: JbAuthToken)
