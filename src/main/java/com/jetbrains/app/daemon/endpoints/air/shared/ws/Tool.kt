/*
 * Holds one tool's family, names and versions as a kotlinx-serializable value record.
 */
package com.jetbrains.app.daemon.endpoints.air.shared.ws

import kotlinx.serialization.Serializable

/**
 * Only productCode and displayVersion may be null.
 */
@Serializable
data class Tool(
  val family: String,
  val displayName: String,
  val version: String,
  val productCode: String?,
  val displayVersion: String?,
)
