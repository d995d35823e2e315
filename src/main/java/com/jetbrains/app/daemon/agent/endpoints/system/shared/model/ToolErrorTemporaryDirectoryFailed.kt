/*
 * Error cause for a failed temporary directory, carrying an optional reason; equality, hashing and
 * text form all rest on that one field, and Builder backs the DSL factory.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The serial name identifies this cause when it is encoded polymorphically as a ToolErrorCause.
 */
@Serializable
@JsonClassDiscriminator("code")
@SerialName("temporary_directory_failed")
class ToolErrorTemporaryDirectoryFailed(
  @SerialName("reason")
  val reason: String? = null,
) : ToolErrorCause {
  
  override fun toString(): String = buildString {
    append("ToolErrorTemporaryDirectoryFailed(")
    append("reason=$reason")
    append(")")
  }
  
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolErrorTemporaryDirectoryFailed) return false
    if (reason != other.reason) return false
    return true
  }
  
  override fun hashCode(): Int {
    // A null reason hashes to 0, which agrees with equals treating two null reasons as equal.
    return reason?.hashCode() ?: 0
  }
  
  class Builder {
    
    /**
     * If the block leaves this unset, build yields a cause with a null reason.
     */
    var reason: String? = null
    
    @PublishedApi
    internal fun build(): ToolErrorTemporaryDirectoryFailed = ToolErrorTemporaryDirectoryFailed(reason = reason)
  }
}

/*
 * Lets callers build the cause through a DSL block applied to a fresh Builder.
 */
public inline fun ToolErrorTemporaryDirectoryFailed(block: ToolErrorTemporaryDirectoryFailed.Builder.() -> Unit): ToolErrorTemporaryDirectoryFailed = ToolErrorTemporaryDirectoryFailed.Builder().apply(block).build()
