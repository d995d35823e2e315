/*
 * Models the serializable tool error for a cancelled tool, with serial name cancelled and no
 * fields.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The tool was cancelled.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("code")
@SerialName("cancelled")
class ToolErrorCancelled : ToolErrorCause {
  override fun toString(): String = buildString {
    append("ToolErrorCancelled(")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolErrorCancelled) return false
    // With no state to compare, any two instances are equal, which matches the constant hash
    // below.
    return true
  }

  // No properties: all instances share the same hash
  override fun hashCode(): Int = "ToolErrorCancelled".hashCode()

  class Builder {
    // Takes no settings, and each call returns a new instance.
    internal fun build(): ToolErrorCancelled = ToolErrorCancelled()
  }
}

/*
 * Creates a ToolErrorCancelled through its Builder; the block has nothing to set, so it may be
 * empty.
 */
fun ToolErrorCancelled(block: ToolErrorCancelled.Builder.() -> Unit): ToolErrorCancelled =
  ToolErrorCancelled.Builder().apply(block).build()
