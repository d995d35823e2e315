/*
 * Success variant of the response, carrying only a channel id. Equality, hash and text form depend
 * on channelId alone. A nested builder together with the top-level function below lets callers
 * build it with a block.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "success")
public class StartToolOperationSuccess(
  @SerialName(value = "channelId")
  public val channelId: String,
) : StartToolOperationResponse {
  public override fun toString(): String = buildString() {
    append("StartToolOperationSuccess").append('(')
    append("channelId=").append(channelId)
    append(')')
  }

  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is StartToolOperationSuccess) return false
    if (this.channelId != other.channelId) return false
    return true
  }

  public override fun hashCode(): Int {
    return channelId.hashCode()
  }

  public class Builder {
    /**
     * Left unset until the block assigns it; build then throws
     * UninitializedPropertyAccessException if the block never sets channelId.
     */
    public lateinit var channelId: String

    internal fun build(): StartToolOperationSuccess = StartToolOperationSuccess(
      channelId = channelId,
    )
  }
}

/**
 * Used as StartToolOperationSuccess { channelId = "c1" }; because build is internal, code outside
 * the module has to go through this function.
 */
public fun StartToolOperationSuccess(block: StartToolOperationSuccess.Builder.() -> Unit):
    StartToolOperationSuccess = StartToolOperationSuccess.Builder().apply(block).build()
