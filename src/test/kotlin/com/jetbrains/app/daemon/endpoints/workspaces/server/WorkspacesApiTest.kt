/*
 * Runs the daemon's IntelliJ, workspaces and environments routes, plus the workspaces WebSocket,
 * in a Ktor test application over a fresh kernel database, and exercises them through a client.
 * IDEs report themselves and add workspaces through the IntelliJ routes. The workspaces routes
 * then list those workspaces with their roots and open methods. Opening a workspace over the
 * socket runs an open method's launcher script with the workspace root as its argument. Helpers
 * write JSON bodies as strings and read back only the fields each test checks.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.applications.intellij.IntellijAppMode
import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.applications.intellij.IntellijIdeProcess
import com.jetbrains.app.daemon.endpoints.environments.server.DaemonEnvironmentsApiServerImpl
import com.jetbrains.app.daemon.endpoints.environments.server.installDaemonEnvironmentsApi
import com.jetbrains.app.daemon.endpoints.intellij.server.DaemonIntellijApiServerImpl
import com.jetbrains.app.daemon.endpoints.intellij.server.installDaemonIntellijApi
import com.jetbrains.app.daemon.endpoints.runtime.shared.apiJson
import com.jetbrains.app.daemon.endpoints.workspaces.server.ws.installDaemonWorkspacesWsApi
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenError
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage
import com.jetbrains.app.daemon.products.intellij.workspaces.impl.initIntelliJWorkspaces
import fleet.kernel.DbSource
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.rete.Rete
import fleet.kernel.rete.withRete
import fleet.kernel.transactor
import fleet.kernel.withTransactor
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.runTestApplication
import io.ktor.server.websocket.WebSockets
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.uuid.Uuid
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WorkspacesApiTest {
  /** The workspace, IntelliJ and environment routes, installed as the daemon installs them, over a fresh database. */
  private fun withApis(block: suspend ApplicationTestBuilder.(HttpClient) -> Unit) = runBlocking {
    withTransactor(LeaderTransactorMiddleware()) {
      withRete {
        change {
          register(IntellijIde)
          register(IntellijIdeProcess)
        }
        initIntelliJWorkspaces()
        // Only the WebSocket implementation receives the context, so its pushes come from the same
        // database the routes change.
        val context = transactor() + currentCoroutineContext()[Rete]!! + currentCoroutineContext()[DbSource.ContextElement]!!
        runTestApplication {
          install(WebSockets)
          routing {
            installDaemonIntellijApi(DaemonIntellijApiServerImpl())
            installDaemonWorkspacesApi(DaemonWorkspacesApiServerImpl())
            installDaemonWorkspacesWsApi(DaemonWorkspacesWsApiServerImpl(context))
            installDaemonEnvironmentsApi(DaemonEnvironmentsApiServerImpl())
          }
          // The client WebSockets plugin is named in full because the server plugin of the same
          // simple name is imported.
          block(createClient { install(io.ktor.client.plugins.websocket.WebSockets) })
        }
      }
    }
  }

  /**
   * Sends the body as raw text without setting a content type, and returns the response text.
   */
  private suspend fun HttpClient.postJson(path: String, body: String) = post(path) { setBody(body) }.bodyAsText()

  /**
   * Each pair becomes one workspace titled with its last path segment ("/p/a" gives "a") and a
   * single product code. The returned ids follow the order of the "ids" array.
   */
  private suspend fun HttpClient.addWorkspaces(vararg pathAndCode: Pair<String, String>): List<String> =
    Json.parseToJsonElement(
      postJson("/intellij/workspaces", """{"workspaces":[${pathAndCode.joinToString { (p, c) -> """{"path":"$p","title":"${p.substringAfterLast('/')}","productCodes":["$c"]}""" }}]}"""),
    ).jsonObject.getValue("ids").jsonArray.map { it.jsonPrimitive.content }

  /** A launcher script that writes more than a pipe holds to its stdout and stderr, then its arguments to [out]. */
  private fun launcher(dir: Path, out: Path): Path =
    dir.resolve("launcher-${out.fileName}").apply {
      // The script writes its output first and its arguments last, so the args file appearing
      // means the launcher has got past the output. $@ is not a Kotlin template and is passed to
      // the shell unchanged.
      writeText("#!/bin/sh\nhead -c 300000 /dev/zero\nhead -c 300000 /dev/zero >&2\necho \"$@\" > '$out'\n")
      toFile().setExecutable(true)
    }

  /**
   * Registers a launcher for one product code and returns the new method's id.
   */
  private suspend fun HttpClient.addOpenMethod(tool: Path, productCode: String): String =
    Json.parseToJsonElement(postJson("/intellij/open-methods", """{"toolPath":"$tool","productCode":"$productCode","toolName":"$productCode IDE"}"""))
      .jsonObject.getValue("id").jsonPrimitive.content

  private suspend fun HttpClient.open(workspaceId: String, methodId: String? = null): OpenWorkspaceMessage {
    var message: OpenWorkspaceMessage? = null
    // methodId is added only when given; otherwise the server chooses the method.
    webSocket("/workspaces/$workspaceId/open" + (methodId?.let { "?methodId=$it" } ?: "")) {
      // Only the first frame is read before the socket is closed.
      message = apiJson.decodeFromString(OpenWorkspaceMessage.serializer(), (incoming.receive() as Frame.Text).readText())
    }
    return message!!
  }

  @Test
  fun `an IDE announces itself and registers workspaces that the workspaces API lists with their roots`() = withApis { client ->
    client.postJson("/intellij/discover", """{"installDirectory":"/opt/ide","pid":4242,"appMode":"monolith"}""")
    // The discover call created exactly one process record, linked to an IDE with that install
    // directory.
    val process = IntellijIdeProcess.all().single()
    assertEquals(Triple("/opt/ide", 4242L, IntellijAppMode.Monolith), Triple(process.ide.installDirectory, process.pid, process.appMode))

    val (a, b) = client.addWorkspaces("/p/a" to "IU", "/p/b" to "PY")
    // the same root again is the same workspace, which gains the product code
    assertEquals(listOf(a), client.addWorkspaces("/p/a" to "IC"))
    // Product codes keep their order of arrival, so IC follows IU.
    val intellij = Json.parseToJsonElement(client.get("/intellij/workspaces?id=$a").bodyAsText()).jsonArray.single().jsonObject
    assertEquals("""["IU","IC"]""", intellij.getValue("productCodes").toString())

    val workspaces = apiJson.decodeFromString(ListSerializer(Workspace.serializer()), client.get("/workspaces").bodyAsText())
    // Workspaces are listed in the order they were added.
    assertEquals(listOf(a to "a", b to "b"), workspaces.map { it.id to it.title })
    val environment = Json.parseToJsonElement(client.get("/environments").bodyAsText()).jsonArray.single().jsonObject
    // Both workspaces belong to the single environment that /environments reports.
    assertEquals(environment.getValue("id").jsonPrimitive.content, workspaces.first().environmentId)

    // A local workspace has its path as its one root. An unknown id gives 204 No Content, not 404.
    assertEquals("""[{"path":"/p/a","type":"local"}]""", client.get("/workspaces/$a/roots").bodyAsText())
    assertEquals(HttpStatusCode.NoContent, client.get("/workspaces/${Uuid.random()}/roots").status)
  }

  @Test
  fun `the workspaces socket sends the list again when a workspace is added or deleted`() = withApis { client ->
    val (a) = client.addWorkspaces("/p/a" to "IU")
    client.webSocket("/workspaces") {
      // Every frame is the complete list, reduced here to titles.
      suspend fun next() = apiJson.decodeFromString(ListSerializer(Workspace.serializer()), (incoming.receive() as Frame.Text).readText()).map { it.title }
      assertEquals(listOf("a"), next())
      client.addWorkspaces("/p/b" to "IU")
      assertEquals(listOf("a", "b"), next())
      client.delete("/workspaces/$a")
      assertEquals(listOf("b"), next())
    }
  }

  @Test
  fun `opening a workspace runs the launcher of the chosen or default open method on its root`() = withApis { client ->
    val dir = Files.createTempDirectory("open")
    // c's product code XX has no open method, so it has no default either.
    val (a, b, c) = client.addWorkspaces("/p/a" to "IU", "/p/b" to "PY", "/p/c" to "XX")
    val iu = client.addOpenMethod(launcher(dir, dir.resolve("iu.args")), "IU")
    client.addOpenMethod(launcher(dir, dir.resolve("py.args")), "PY")

    // with no method given, the first one that can open the workspace is taken
    assertEquals(OpenWorkspaceMessage.OpenWorkspaceSuccess, client.open(b))
    // The PY launcher ran with b's root as its only argument.
    assertEquals("/p/b", awaitText(dir.resolve("py.args")))
    assertEquals(OpenWorkspaceMessage.OpenWorkspaceSuccess, client.open(a, iu))
    assertEquals("/p/a", awaitText(dir.resolve("iu.args")))
    // Only methods matching a's product code IU are listed.
    assertEquals("""[{"id":"$iu","title":"IU IDE"}]""", client.get("/workspaces/open-methods?workspaceId=$a").bodyAsText())

    fun error(e: OpenError) = OpenWorkspaceMessage.OpenWorkspaceError(e)
    assertEquals(error(OpenError.WorkspaceNotFoundError), client.open(Uuid.random().toString()))
    assertEquals(error(OpenError.MethodNotFoundError), client.open(a, Uuid.random().toString()))
    // Opening without a method fails when no method fits the workspace's product codes.
    assertEquals(error(OpenError.DefaultMethodNotFoundError), client.open(c))
    // An unknown workspace lists no methods rather than failing.
    assertEquals("[]", client.get("/workspaces/open-methods?workspaceId=${Uuid.random()}").bodyAsText())
  }

  /**
   * Polls every 20 ms for up to 5 s, because open can report success before the launcher has
   * written its arguments.
   */
  private suspend fun awaitText(file: Path): String = withTimeout(5000) {
    while (!Files.exists(file) || file.readText().isEmpty()) delay(20)
    file.readText().trim()
  }
}
