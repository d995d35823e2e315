/*
 * Error cause carrying the channelId of an unknown tool, with value equality on that field and a
 * Builder backing the DSL factory.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Indicates that the requested tool is not known.
 */
@Serializable
@JsonClassDiscriminator("code")
@SerialName("tool_not_found")
class ToolErrorToolNotFound(
  /**
   * Identifier of the channel
   */
  @SerialName("channelId")
  val channelId: String,
) : ToolErrorCause {
  
  override fun toString(): String = buildString {
    append("ToolErrorToolNotFound(")
    append("channelId=$channelId")
    append(")")
  }
  
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolErrorToolNotFound) return false
    if (channelId != other.channelId) return false
    return true
  }
  
  override fun hashCode(): Int {
    // channelId is non-null, so its hash is used directly with no null fallback.
    return channelId.hashCode()
  }
  
  class Builder {
    
    /**
     * Because this is lateinit, calling build before channelId is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channelId: String
    
    @PublishedApi
    internal fun build(): ToolErrorToolNotFound = ToolErrorToolNotFound(channelId = channelId)
  }
}

/*
 * DSL factory; the block must set channelId, or build throws.
 */
public inline fun ToolErrorToolNotFound(block: ToolErrorToolNotFound.Builder.() -> Unit): ToolErrorToolNotFound = ToolErrorToolNotFound.Builder().apply(block).build()
