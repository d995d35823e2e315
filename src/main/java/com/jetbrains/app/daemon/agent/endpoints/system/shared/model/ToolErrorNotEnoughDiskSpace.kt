/*
 * Describes a disk-space error cause holding the bytes needed, the bytes free and an optional
 * path. Builder collects these through mutable properties, and build passes them to the
 * constructor. Equality and hashing compare all three fields.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlin.properties.Delegates
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("not_enough_disk_space")
class ToolErrorNotEnoughDiskSpace(
  @SerialName("requiredBytes")
  val requiredBytes: Long,
  @SerialName("availableBytes")
  val availableBytes: Long,
  @SerialName("path")
  val path: String? = null,
) : ToolErrorCause {
  override fun toString(): String = buildString {
    append("ToolErrorNotEnoughDiskSpace(")
    append("requiredBytes=$requiredBytes, ")
    append("availableBytes=$availableBytes, ")
    append("path=$path")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolErrorNotEnoughDiskSpace) return false
    if (requiredBytes != other.requiredBytes) return false
    if (availableBytes != other.availableBytes) return false
    if (path != other.path) return false
    return true
  }

  override fun hashCode(): Int {
    var result = requiredBytes.hashCode()
    result = 31 * result + availableBytes.hashCode()
    // A null path adds 0; for example, requiredBytes 10, availableBytes 4 and a null path give
    // 31*(31*10+4) = 9734.
    result = 31 * result + (path?.hashCode() ?: 0)
    return result
  }

  class Builder() {
    /**
     * With Delegates.notNull, reading this before it is assigned throws IllegalStateException, so
     * build fails unless the block sets both byte counts.
     */
    public var requiredBytes: Long by Delegates.notNull()

    public var availableBytes: Long by Delegates.notNull()

    public var path: String? = null

    internal fun build(): ToolErrorNotEnoughDiskSpace =
        ToolErrorNotEnoughDiskSpace(requiredBytes = requiredBytes, availableBytes = availableBytes,
        path = path)
  }
}

/**
 * Runs the block on a fresh Builder, then builds; the block must set both byte counts.
 */
fun ToolErrorNotEnoughDiskSpace(block: ToolErrorNotEnoughDiskSpace.Builder.() -> Unit):
    ToolErrorNotEnoughDiskSpace {
  return ToolErrorNotEnoughDiskSpace.Builder().apply(block).build()
}
