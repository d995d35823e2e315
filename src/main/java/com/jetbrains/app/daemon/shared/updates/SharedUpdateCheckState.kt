/*
 * Serializable update-check state, where previousCheckTimeMs and checkDelaySeconds use different
 * units, so convert before combining them.
 */
package com.jetbrains.app.daemon.shared.updates

import kotlinx.serialization.Serializable

@Serializable
data class SharedUpdateCheckState(
  val previousCheckTimeMs: Long,
  val checkDelaySeconds: Long,
  val triggerCount: Int,
)
