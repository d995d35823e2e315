/*
 * Represents an error cause with no fields, serialized under the name no_installation_directory;
 * every instance equals every other.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("no_installation_directory")
class ToolErrorNoInstallationDirectory : ToolErrorCause {
  override fun toString(): String = "ToolErrorNoInstallationDirectory()"
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolErrorNoInstallationDirectory) return false
    return true
  }
  /**
   * A fixed string's hash keeps hashCode consistent with equals, which treats all instances as
   * equal.
   */
  override fun hashCode(): Int = "ToolErrorNoInstallationDirectory".hashCode()

  class Builder() {
    internal fun build(): ToolErrorNoInstallationDirectory = ToolErrorNoInstallationDirectory()
  }
}

/*
 * Runs the block on a fresh Builder and builds; this Builder has no settable fields.
 */
fun ToolErrorNoInstallationDirectory(block: ToolErrorNoInstallationDirectory.Builder.() -> Unit):
    ToolErrorNoInstallationDirectory {
  return ToolErrorNoInstallationDirectory.Builder().apply(block).build()
}
