/*
 * Represents a tool error cause saying the files at one path could not be removed, serialized
 * under the name "cannot_remove_files" with "code" as discriminator key. Instances come from the
 * constructor or the builder function below.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("cannot_remove_files")
@JsonClassDiscriminator("code")
class ToolErrorCannotRemoveFiles(
  @SerialName("path")
  val path: String,
) : ToolErrorCause {
  override fun toString(): String = buildString {
    append("ToolErrorCannotRemoveFiles(")
    append("path=$path")
    append(")")
  }

  /**
   * Equality and hash both rest on path alone, so two causes with equal paths match in sets and
   * maps.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolErrorCannotRemoveFiles) return false
    if (path != other.path) return false
    return true
  }

  override fun hashCode(): Int {
    return path.hashCode()
  }

  class Builder {
    lateinit var path: String

    /**
     * Throws if the block never assigned path, since it is lateinit.
     */
    internal fun build(): ToolErrorCannotRemoveFiles = ToolErrorCannotRemoveFiles(path = path)
  }
}

fun ToolErrorCannotRemoveFiles(block: ToolErrorCannotRemoveFiles.Builder.() -> Unit): ToolErrorCannotRemoveFiles {
  val builder = ToolErrorCannotRemoveFiles.Builder()
  block(builder)
  return builder.build()
}
