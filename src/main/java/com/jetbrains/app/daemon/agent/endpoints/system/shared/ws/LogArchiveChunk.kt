/*
 * Serializable messages for streaming a log archive in chunks, told apart on decode by their
 * serial names: a size header, base64 pieces, an end marker, or an error.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface LogArchiveChunk {
  @Serializable
  @SerialName("begin")
  data class Begin(val totalSize: Long, val parts: Long) : LogArchiveChunk

  /**
   * Binary content travels as base64 text so each piece fits in a string field.
   */
  @Serializable
  @SerialName("part")
  data class Part(val base64Content: String) : LogArchiveChunk

  @Serializable
  @SerialName("end")
  data object End : LogArchiveChunk

  @Serializable
  @SerialName("error")
  data class Error(val reason: String) : LogArchiveChunk
}
