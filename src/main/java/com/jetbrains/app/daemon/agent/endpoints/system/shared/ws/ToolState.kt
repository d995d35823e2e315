/*
 * Holds one channel's tool details and state as a serializable record.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

/**
 * Only channelId and state must be non-null, and state is encoded by ChannelStateModelSerializer
 * instead of the generated serializer.
 */
@Serializable
data class ToolState(
    val channelId: String,
    val toolId: String?,
    val version: String?,
    val buildNumber: String?,
    @Serializable(with = ChannelStateModelSerializer::class)
    val state: ChannelStateModel,
    val progress: Double?
)
