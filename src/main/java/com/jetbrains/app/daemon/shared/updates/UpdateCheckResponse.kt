/*
 * Serializable update-check response whose one field, checkDelay, is a Long with no unit in its
 * name.
 */
package com.jetbrains.app.daemon.shared.updates

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCheckResponse(
  val checkDelay: Long,
)
