/*
 * Serializable account identity with id, full name, login and email.
 */
package com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any is absent.
 */
@Serializable
data class JbAccount(val id: String, val fullName: String, val jbaLogin: String, val email: String)
