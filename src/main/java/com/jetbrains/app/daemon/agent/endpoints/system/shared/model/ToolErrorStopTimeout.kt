/*
 * Defines a tool error cause with no fields, serialized under the name "stop_timeout" as one kind
 * of ToolErrorCause. All instances are equal and share one hash code, so the type alone carries
 * the meaning. The builder function applies an empty block and then returns a new instance.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import java.util.Objects
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("stop_timeout")
public class ToolErrorStopTimeout : ToolErrorCause {
  override fun toString(): String {
    return buildString {
      append("ToolErrorStopTimeout(")
      append(")")
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }

    if (other !is ToolErrorStopTimeout) {
      return false
    }

    return true
  }

  /**
   * Hashes a fixed string because equals treats all instances as equal.
   */
  override fun hashCode(): Int = Objects.hashCode("ToolErrorStopTimeout")

  public class Builder {
    internal fun build(): ToolErrorStopTimeout {
      return ToolErrorStopTimeout()
    }
  }
}

public fun ToolErrorStopTimeout(block: ToolErrorStopTimeout.Builder.() -> Unit): ToolErrorStopTimeout {
  val builder = ToolErrorStopTimeout.Builder()
  block(builder)
  return builder.build()
}
