/*
 * Serializable UUID wrapper identifying a workspace; prints as the bare UUID.
 */
package com.jetbrains.app.workspaces

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceId(val value: Uuid) {
  override fun toString(): String = value.toString()
}
