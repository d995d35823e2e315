/*
 * Models the errors a workspace open request can report as a closed set. The wire form goes
 * through OpenErrorSerializer, and each known case is a singleton tagged by its @SerialName.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable(with = OpenErrorSerializer::class)
public sealed interface OpenError {
  @Serializable
  @SerialName("method-not-found")
  public data object MethodNotFoundError : OpenError {}

  @Serializable
  @SerialName("default-method-not-found")
  public data object DefaultMethodNotFoundError : OpenError {}

  @Serializable
  @SerialName("failed-to-open")
  public data object FailedToOpenError : OpenError {}

  @Serializable
  @SerialName("workspace-not-found")
  public data object WorkspaceNotFoundError : OpenError {}

  /**
   * Catch-all for any tag not listed above; it carries the JSON object as data and uses its own
   * serializer.
   */
  @Serializable(with = OpenErrorUnknownSerializer::class)
  @SerialName("unknown")
  public data class Unknown(public val data: JsonObject) : OpenError
}
