/*
 * Defines a tool error cause carrying an optional reason text, serialized under the name
 * "process_failed" with the field "reason". Equality and hashing use only the reason. The builder
 * function lets the caller set reason in a block, then copies it into a new instance. If the block
 * leaves reason unset, it stays null.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import java.util.Objects
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("process_failed")
public class ToolErrorProcessFailed(
  @SerialName("reason")
  public val reason: String? = null,
) : ToolErrorCause {
  override fun toString(): String {
    return buildString {
      append("ToolErrorProcessFailed(")
      append("reason=$reason")
      append(")")
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }

    if (other !is ToolErrorProcessFailed) {
      return false
    }

    // Two null reasons count as equal, so instances built without a reason all compare equal.
    if (this.reason != other.reason) {
      return false
    }

    return true
  }

  /**
   * Objects.hashCode returns 0 for null, so a missing reason hashes to 0.
   */
  override fun hashCode(): Int = Objects.hashCode(reason)

  public class Builder {
    // Starts as null, matching the constructor default, so an untouched builder builds the same
    // value as the no-argument constructor.
    public var reason: String? = null

    internal fun build(): ToolErrorProcessFailed {
      return ToolErrorProcessFailed(
          reason = reason,
      )
    }
  }
}

public fun ToolErrorProcessFailed(block: ToolErrorProcessFailed.Builder.() -> Unit): ToolErrorProcessFailed {
  val builder = ToolErrorProcessFailed.Builder()
  block(builder)
  return builder.build()
}
