/*
 * Serializable payload giving the channel id and build number for a tool update.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

@Serializable
data class UpdateToolRequest(
    val channelId: String,
    val buildNumber: String,
)
