/*
 * Carries one text field, message, as a value that kotlinx.serialization can encode and decode.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

@Serializable
data class PingMessage(val message: String)
