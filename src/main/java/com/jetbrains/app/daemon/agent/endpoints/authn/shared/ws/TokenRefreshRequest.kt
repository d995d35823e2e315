/*
 * Serializable message whose only field is a required, non-null account id.
 */
package com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws

import kotlinx.serialization.Serializable

@Serializable
data class TokenRefreshRequest(
    val accountId: String,
)
