/*
 * Holds a tool identifier and the path of a local archive for starting an installation, serialized
 * under the toolId and archivePath keys. equals and hashCode compare both fields. The mutable
 * Builder is filled by the StartToolInstallFromArchiveRequest { ... } function, which then
 * produces the immutable request.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request to start tool installation from a local archive file. */
@Serializable
public class StartToolInstallFromArchiveRequest(
  /** Identifier of the tool to install. */
  @SerialName(value = "toolId")
  public val toolId: String,
  /** Path to the archive file on the disk. */
  @SerialName(value = "archivePath")
  public val archivePath: String,
) {
  override fun toString(): String = buildString {
    append("StartToolInstallFromArchiveRequest(")
    append("toolId=$toolId, ")
    append("archivePath=$archivePath")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is StartToolInstallFromArchiveRequest) return false
    if (toolId != other.toolId) return false
    if (archivePath != other.archivePath) return false
    return true
  }

  override fun hashCode(): Int {
    var result = toolId.hashCode()
    result = 31 * result + archivePath.hashCode()
    return result
  }

  public class Builder {
    public lateinit var toolId: String

    public lateinit var archivePath: String

    /**
     * Both properties must be assigned before build runs, because reading an unset lateinit
     * property throws UninitializedPropertyAccessException.
     */
    internal fun build(): StartToolInstallFromArchiveRequest = StartToolInstallFromArchiveRequest(
        toolId = toolId,
        archivePath = archivePath,
    )
  }
}

/**
 * Request to start tool installation from a local archive file.
 */
public fun StartToolInstallFromArchiveRequest(block: StartToolInstallFromArchiveRequest.Builder.() ->
    Unit): StartToolInstallFromArchiveRequest =
    StartToolInstallFromArchiveRequest.Builder().apply(block).build()
