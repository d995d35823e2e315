/*
 * Wraps one string, message, as a kotlinx.serialization value with the same shape as PingMessage.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

@Serializable
data class PongMessage(val message: String)
