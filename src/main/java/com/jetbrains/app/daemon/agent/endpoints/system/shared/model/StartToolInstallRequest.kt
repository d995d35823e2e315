/*
 * Carries a tool identifier and build number for starting an installation, serialized under the
 * toolId and buildNumber keys. equals and hashCode use both fields, so two requests for the same
 * tool and build are equal and hash alike.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request to start tool installation. */
@Serializable
public class StartToolInstallRequest(
  /** Identifier of the tool to install. */
  @SerialName(value = "toolId")
  public val toolId: String,
  /** Build number of the tool version to install. */
  @SerialName(value = "buildNumber")
  public val buildNumber: String,
) {
  override fun toString(): String = buildString {
    append("StartToolInstallRequest(")
    append("toolId=$toolId, ")
    append("buildNumber=$buildNumber")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is StartToolInstallRequest) return false
    if (toolId != other.toolId) return false
    if (buildNumber != other.buildNumber) return false
    return true
  }

  override fun hashCode(): Int {
    var result = toolId.hashCode()
    result = 31 * result + buildNumber.hashCode()
    return result
  }

  public class Builder {
    public lateinit var toolId: String

    public lateinit var buildNumber: String

    /**
     * build is internal, so code outside the module creates requests through the
     * StartToolInstallRequest { } function. Both properties must be set first, or
     * UninitializedPropertyAccessException is thrown.
     */
    internal fun build(): StartToolInstallRequest = StartToolInstallRequest(
        toolId = toolId,
        buildNumber = buildNumber,
    )
  }
}

/**
 * Request to start tool installation.
 */
public fun StartToolInstallRequest(block: StartToolInstallRequest.Builder.() -> Unit): StartToolInstallRequest =
    StartToolInstallRequest.Builder().apply(block).build()
