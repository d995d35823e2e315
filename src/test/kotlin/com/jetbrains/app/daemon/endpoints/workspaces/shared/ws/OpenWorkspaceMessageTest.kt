/*
 * Checks that decoding OpenWorkspaceMessage with apiJson keeps unknown message types and unknown
 * error types as their raw JSON objects instead of failing. It also checks that a known error
 * encodes with its own type nested under "error".
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.apiJson
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class OpenWorkspaceMessageTest {
  @Test
  fun `messages and errors of unknown types are kept as their raw JSON`() {
    fun decode(text: String) = apiJson.decodeFromString(OpenWorkspaceMessage.serializer(), text)
    val error = """{"type":"no-disk","free":0}"""
    assertEquals(
      OpenWorkspaceMessage.OpenWorkspaceError(OpenError.Unknown(Json.parseToJsonElement(error).jsonObject)),
      decode("""{"type":"error","error":$error}"""),
    )
    // The whole unknown message, including its type field, is kept as it arrived.
    assertEquals(OpenWorkspaceMessage.Unknown(Json.parseToJsonElement("""{"type":"later","x":1}""").jsonObject), decode("""{"type":"later","x":1}"""))
    assertEquals(
      """{"type":"error","error":{"type":"workspace-not-found"}}""",
      apiJson.encodeToString(OpenWorkspaceMessage.serializer(), OpenWorkspaceMessage.OpenWorkspaceError(OpenError.WorkspaceNotFoundError)),
    )
  }
}
