/*
 * A serializable UUID wrapper for open-method ids that prints as the bare UUID.
 */
package com.jetbrains.app.workspaces.open

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
data class OpenMethodId(val value: Uuid) {
  override fun toString(): String = value.toString()
}
