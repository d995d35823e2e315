/*
 * Defines a tool error cause with no fields, serialized under the name "process_exited" as one
 * kind of ToolErrorCause. Equality and hashing depend only on the type, so any two instances are
 * interchangeable. The builder function runs its block on an empty Builder and then builds a new
 * instance.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import java.util.Objects
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("process_exited")
public class ToolErrorProcessExited : ToolErrorCause {
  override fun toString(): String {
    return buildString {
      append("ToolErrorProcessExited(")
      append(")")
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }

    if (other !is ToolErrorProcessExited) {
      return false
    }

    return true
  }

  /**
   * Hashes a fixed string, so every instance gets the same hash code, as equals requires when all
   * instances are equal.
   */
  override fun hashCode(): Int = Objects.hashCode("ToolErrorProcessExited")

  public class Builder {
    internal fun build(): ToolErrorProcessExited {
      return ToolErrorProcessExited()
    }
  }
}

/**
 * The block has no properties to set here, so the result is always a plain new instance.
 */
public fun ToolErrorProcessExited(block: ToolErrorProcessExited.Builder.() -> Unit): ToolErrorProcessExited {
  val builder = ToolErrorProcessExited.Builder()
  block(builder)
  return builder.build()
}
