/*
 * Represents a tool error cause saying the files at one path could not be written, serialized as
 * "cannot_write_files" with "code" as discriminator key. Build it directly or through the builder
 * function below.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("cannot_write_files")
@JsonClassDiscriminator("code")
class ToolErrorCannotWriteFiles(
  @SerialName("path")
  val path: String,
) : ToolErrorCause {
  /**
   * For path "/tmp/x" this yields ToolErrorCannotWriteFiles(path=/tmp/x).
   */
  override fun toString(): String = buildString {
    append("ToolErrorCannotWriteFiles(")
    append("path=$path")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ToolErrorCannotWriteFiles) return false
    if (path != other.path) return false
    return true
  }

  override fun hashCode(): Int {
    return path.hashCode()
  }

  class Builder {
    lateinit var path: String

    /**
     * Fails with UninitializedPropertyAccessException when the block left path unset.
     */
    internal fun build(): ToolErrorCannotWriteFiles = ToolErrorCannotWriteFiles(path = path)
  }
}

fun ToolErrorCannotWriteFiles(block: ToolErrorCannotWriteFiles.Builder.() -> Unit): ToolErrorCannotWriteFiles {
  val builder = ToolErrorCannotWriteFiles.Builder()
  block(builder)
  return builder.build()
}
