/*
 * Starts the whole daemon on a background thread and talks to it over its Unix socket. It polls
 * status until the daemon answers, checks the pid, process token and version, and reads the
 * version over a WebSocket. It then asks the daemon to shut down and checks that runDaemonBlocking
 * ends with a ShutdownException carrying the given reason.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.system.shared.model.ShutdownRequest
import com.jetbrains.app.daemon.entry.main.runtime.StartupReporter
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.network.DefaultHttpClientProvider
import com.jetbrains.app.daemon.os.process.token.currentPid
import com.jetbrains.app.daemon.os.process.token.currentProcessToken
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.daemon.shared.StatusCheck
import com.jetbrains.app.daemon.shared.checkDaemonResponding
import com.jetbrains.app.daemon.shared.unixSocket
import com.jetbrains.app.logger.Logger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Runs with its own data directories and socket (surefire execution `daemon-start-test` in pom.xml). */
class DaemonStartTest {
  @Test
  fun `the daemon answers status and its version on its socket and exits when asked to shut down`() {
    // The data directory must exist before the daemon starts.
    Files.createDirectories(DaemonPaths.dataDirectory)
    var failure: Throwable? = null
    // The thread records how runDaemonBlocking ended, and the test reads that value only after
    // join.
    val daemon = thread {
      failure = runCatching {
        runDaemonBlocking(DefaultHttpClientProvider(), StartupReporter(System.nanoTime()), DaemonConfig())
      }.exceptionOrNull()
    }
    HttpClient(CIO) { install(WebSockets); unixSocket(DaemonSocket.socketPath) }.use { client ->
      runBlocking {
        // Checks fail until the daemon is listening, so the test retries every 100 ms for up to 10
        // s.
        val status = withTimeout(10_000) {
          var check = client.checkDaemonResponding(Logger, DaemonSocket.socketPath)
          while (check !is StatusCheck.Ok) {
            delay(100)
            check = client.checkDaemonResponding(Logger, DaemonSocket.socketPath)
          }
          check
        }
        // The daemon runs inside the test's own process, so it reports the test's pid and process
        // token.
        assertEquals(StatusCheck.Ok(currentPid, currentProcessToken, DaemonVersion.CURRENT_STRING), status)
        client.webSocket("/test/version") {
          // what `--version` prints
          assertEquals("\"${DaemonVersion.CURRENT_STRING}\"", (incoming.receive() as Frame.Text).readText())
        }

        // The reason given here becomes the message of the ShutdownException.
        val response = client.post("/internal/shutdown") {
          setJsonBody(ShutdownRequest { reason = "test" }, ShutdownRequest.serializer())
        }
        assertEquals(HttpStatusCode.OK, response.status)
      }
    }
    // Waits at most 10 s. If the daemon is still running then, failure stays null and the check
    // below fails.
    daemon.join(10_000)
    assertIs<ShutdownException>(failure)
    assertEquals("test", failure!!.message)
  }
}
