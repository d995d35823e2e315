package com.jetbrains.app.daemon.endpoints.test.server

import com.jetbrains.app.daemon.endpoints.test.server.ws.installDaemonTestWsApi
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets as ServerWebSockets
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TestWsApiTest {
  @Test
  fun `the test socket sends the version it was given and closes`() = testApplication {
    install(ServerWebSockets)
    routing { installDaemonTestWsApi(DaemonTestWsApiServerImpl("1.2.3")) }
    createClient { install(WebSockets) }.webSocket("/test/version") {
      assertEquals("\"1.2.3\"", (incoming.receive() as Frame.Text).readText())
      assertNull(incoming.receiveCatching().getOrNull())
    }
  }
}
