/*
 * Models a serializable tool error for a requested tool build that could not be found, with serial
 * name build_not_found. Equality, hashing and the text form are written by hand over toolId,
 * buildNumber and reason. A nested Builder gathers the same three values for a DSL-style factory
 * function.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("code")
@SerialName("build_not_found")
class ToolErrorBuildNotFound(
  /** The tool ID that was requested */
  @SerialName("toolId")
  val toolId: String,
  /** The build number that was requested */
  @SerialName("buildNumber")
  val buildNumber: String,
  /** Optional reason for the failure */
  @SerialName("reason")
  val reason: String? = null,
) : ToolErrorCause {
  override fun toString(): String = buildString {
    append("ToolErrorBuildNotFound(")
    append("toolId=$toolId, ")
    append("buildNumber=$buildNumber, ")
    append("reason=$reason")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolErrorBuildNotFound) return false
    if (toolId != other.toolId) return false
    if (buildNumber != other.buildNumber) return false
    if (reason != other.reason) return false
    return true
  }

  override fun hashCode(): Int {
    var result = toolId.hashCode()
    result = 31 * result + buildNumber.hashCode()
    // A null reason adds 0 to the hash, so instances that differ only by null versus absent reason
    // cannot occur and hash alike.
    result = 31 * result + (reason?.hashCode() ?: 0)
    return result
  }

  class Builder {
    lateinit var toolId: String
    lateinit var buildNumber: String
    var reason: String? = null

    /**
     * Both lateinit fields must be assigned first, or reading them here throws.
     */
    internal fun build(): ToolErrorBuildNotFound = ToolErrorBuildNotFound(toolId, buildNumber, reason)
  }
}

/*
 * Runs the block on a fresh Builder, then builds; the block must set toolId and buildNumber.
 */
fun ToolErrorBuildNotFound(block: ToolErrorBuildNotFound.Builder.() -> Unit): ToolErrorBuildNotFound =
  ToolErrorBuildNotFound.Builder().apply(block).build()
