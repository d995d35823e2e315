/*
 * Checks that the /air/tools WebSocket sends the known IntelliJ IDEs as Tool records read from
 * each install's product-info.json, and sends a whole new list when another IDE is registered. The
 * test registers IntellijIde in a fresh kernel database, gives the server implementation a context
 * holding the transactor, Rete and DbSource, and reads the socket with a Ktor test client.
 */
package com.jetbrains.app.daemon.endpoints.air.server

import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.endpoints.air.server.ws.installDaemonAirWsApi
import com.jetbrains.app.daemon.endpoints.air.shared.ws.Tool
import com.jetbrains.app.daemon.endpoints.runtime.shared.apiJson
import fleet.kernel.DbSource
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.rete.Rete
import fleet.kernel.rete.withRete
import fleet.kernel.transactor
import fleet.kernel.withTransactor
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets as ServerWebSockets
import io.ktor.server.testing.runTestApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer

class AirWsApiTest {
  @Test
  fun `the tools socket sends the known IDEs from their product info, again when they change`() = runBlocking {
    withTransactor(LeaderTransactorMiddleware()) {
      withRete {
        change { register(IntellijIde) }
        // The server implementation gets the same transactor, Rete and database source as this
        // test, so it sees the IDEs created here; each !! fails the test if withTransactor or
        // withRete did not supply its element.
        val context = transactor() + currentCoroutineContext()[Rete]!! + currentCoroutineContext()[DbSource.ContextElement]!!
        val idea = Files.createTempDirectory("idea")
        idea.resolve("product-info.json").writeText("""{"name":"IntelliJ IDEA","version":"2024.1","buildNumber":"241.1","productCode":"IU"}""")
        // Here the product info sits under Contents/Resources rather than at the directory's root.
        // It has no version or productCode, so the expected Tool carries null for both.
        val macIde = Files.createTempDirectory("ide.app")
        Files.createDirectories(macIde.resolve("Contents/Resources"))
          .resolve("product-info.json").writeText("""{"name":"PyCharm","buildNumber":"241.2"}""")
        // IDEA is registered before the socket opens, so the very first frame already lists it.
        IntellijIde.createOrUpdate(idea.toString())
        runTestApplication {
          install(ServerWebSockets)
          routing { installDaemonAirWsApi(DaemonAirWsApiServerImpl(context)) }
          createClient { install(WebSockets) }.webSocket("/air/tools") {
            // Each text frame holds the complete tool list as JSON; a non-text frame fails the
            // cast.
            suspend fun next() = apiJson.decodeFromString(ListSerializer(Tool.serializer()), (incoming.receive() as Frame.Text).readText())
            val ideaTool = Tool("intellij", "IntelliJ IDEA", "241.1", "IU", "2024.1")
            assertEquals(listOf(ideaTool), next())
            IntellijIde.createOrUpdate(Files.createTempDirectory("no-info").toString()) // no product info: not a tool, nothing sent
            IntellijIde.createOrUpdate(macIde.toString())
            // The list keeps registration order, with IDEA first and PyCharm after it.
            assertEquals(listOf(ideaTool, Tool("intellij", "PyCharm", "241.2", null, null)), next())
          }
        }
      }
    }
  }
}
