/*
 * Checks that `apiJson` picks the subtype of `ChannelStateModel` and `Project` by the `type`
 * field. A known tag decodes to its object and encodes back to the same one-field JSON; an
 * unrecognised tag decodes to `Unknown`, whose `data` still holds the other fields.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.apiJson
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test

/** States and projects the client does not know decode as Unknown, with the whole object kept. */
class TaggedModelsTest {
    @Test
    fun `known tags decode to their types and unknown ones keep their fields`() {
        assertEquals(ChannelStateModel.UpdateBlocked, apiJson.decodeFromString(ChannelStateModel.serializer(), """{"type":"UpdateBlocked"}"""))
        assertEquals("""{"type":"UpdateBlocked"}""", apiJson.encodeToString(ChannelStateModel.serializer(), ChannelStateModel.UpdateBlocked))
        // `Frobnicating` is not a known state, so `step` must come through in `data`.
        val state = apiJson.decodeFromString(ChannelStateModel.serializer(), """{"type":"Frobnicating","step":3}""")
        assertEquals(JsonPrimitive(3), assertIs<ChannelStateModel.Unknown>(state).data["step"])
        val project = apiJson.decodeFromString(Project.serializer(), """{"type":"gateway","name":"p"}""")
        assertEquals(JsonPrimitive("p"), assertIs<Project.Unknown>(project).data["name"])
    }
}
