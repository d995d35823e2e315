/*
 * Serializable record with a required header, plus an ID token, access token and epoch-seconds
 * expiry that may each be null.
 */
package com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws

import kotlinx.serialization.Serializable

@Serializable
data class JbAuthToken(
    val header: String,
    val idToken: String?,
    val accessToken: String?,
    val expiresAtEpochSeconds: Long?,
)
