/*
 * Starts the whole daemon on a thread, waits for its status over the Unix socket, then runs
 * commands on the test sshd through `DaemonSshConnection`. It checks their output, input, exit
 * codes, cancellation and ssh errors. It ends by leaving a command whose sockets no client opens,
 * then asks the daemon to shut down and checks that the thread ends within ten seconds. The
 * `finally` block cancels the scope, closes the client, waits for the thread and stops the sshd,
 * whether or not the run failed.
 */
package com.jetbrains.app.daemon.client.ssh

import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.ssh.client.daemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.system.shared.model.ShutdownRequest
import com.jetbrains.app.daemon.entry.main.runDaemonBlocking
import com.jetbrains.app.daemon.entry.main.runtime.StartupReporter
import com.jetbrains.app.daemon.network.DefaultHttpClientProvider
import com.jetbrains.app.daemon.openssh.impl.TestSshd
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.daemon.shared.unixSocket
import com.jetbrains.app.ssh.SshError
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.get
import io.ktor.client.request.post
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Runs commands through the daemon (started in-process with its own directories and socket: surefire execution
 * `daemon-ssh-test` in pom.xml) on an sshd of its own, as the current user on a high port.
 */
class DaemonSshConnectionTest {
  private val sshd = TestSshd("daemon-ssh")

  /**
   * Any prompt fails the test; `StrictHostKeyChecking no` in the sshd's options keeps ssh from
   * asking about the host key.
   */
  private val noPrompts = object : PromptEventHandler {
    override fun handlePromptEvent(event: PromptEvent, handler: suspend (PromptResponse) -> Unit?) = error("no prompt expected: $event")
  }

  /**
   * Uses the sshd's own `ssh_config` and no system ssh agent, so only the test's configuration
   * applies.
   */
  private fun request(port: Int) = ConnectRequest {
    host = "127.0.0.1"
    this.port = port
    sshConfigPath = "${sshd.dir}/ssh_config"
    shouldUseSystemSshAgent = false
  }

  @Test
  fun `commands run through the daemon with their streams, exit codes and errors`() {
    Files.createDirectories(DaemonPaths.dataDirectory)
    sshd.start(sshOptions = "  StrictHostKeyChecking no\n")
    // `runCatching` keeps a daemon failure from ending the thread with an uncaught exception; the
    // status wait and the join below show whether the daemon worked.
    val daemon = thread { runCatching { runDaemonBlocking(DefaultHttpClientProvider(), StartupReporter(System.nanoTime()), DaemonConfig()) } }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val client = HttpClient(CIO) {
      install(WebSockets)
      // Every request goes through the daemon's Unix socket, whatever host the URL names.
      defaultRequest { unixSocket(DaemonSocket.socketPath) }
    }
    try {
      runBlocking {
        withTimeout(60_000) {
          // Polls every 100 ms until status answers 200; connection errors before the daemon
          // listens count as not ready.
          while (runCatching { client.get("/status").status.value }.getOrNull() != 200) delay(100)
          val connection = DaemonSshConnection.connect(client, request(sshd.port), noPrompts, scope)

          val echo = connection.executeCommand(arrayOf("echo", "hi"), false, false, false)
          assertEquals(0, echo.awaitFinished())
          assertEquals(listOf("hi"), echo.getOutput().toList())
          assertEquals(emptyList(), echo.awaitErrors())

          // ssh joins the words into one remote shell line, so `cat` copies stdin and then `exit
          // 3` sets the exit code.
          val cat = connection.executeCommand(arrayOf("cat", ";", "exit", "3"), false, false, false)
          cat.consumeInput("one\ntwo\n".toByteArray())
          // Closing input sends end-of-file, which lets `cat` end and the shell reach `exit 3`.
          cat.closeInput()
          assertEquals(3, cat.awaitFinished())
          assertEquals(listOf("one", "two"), cat.getOutput().toList())

          val sleep = connection.executeCommand(arrayOf("sleep", "60"), false, false, false)
          // `close(true)` ends the running `sleep`, so it finishes with a non-zero code instead of
          // after 60 s.
          sleep.close(true)
          assertTrue(sleep.awaitFinished() != 0)
          connection.close()

          // The port comes from a socket closed at once, so the connection is refused. ssh then
          // exits with 255, and the errors list only `ConnectionRefused`.
          val closedPort = ServerSocket(0).use { it.localPort }
          val refused = DaemonSshConnection.connect(client, request(closedPort), noPrompts, scope)
            .executeCommand(arrayOf("true"), false, false, false)
          assertEquals(255, refused.awaitFinished())
          assertEquals(listOf<SshError>(SshError.ConnectionRefused), refused.awaitErrors())

          // a command whose sockets no client connects: the daemon still ends on shutdown
          val api = client.daemonSshApi()
          val handle = api.connect(request(sshd.port)).connectionHandle
          // Calls the raw API, so the command's streams are never opened by a client.
          api.executeCommand(ExecuteCommandRequest { connectionHandle = handle; command = listOf("true") })
        }
        // The timeout block has ended here, so the shutdown is sent even if the command above is
        // still open.
        client.post("/internal/shutdown") { setJsonBody(ShutdownRequest { reason = "test" }, ShutdownRequest.serializer()) }
      }
      daemon.join(10_000)
      assertFalse(daemon.isAlive)
    } finally {
      scope.cancel()
      client.close()
      daemon.join(10_000)
      sshd.close()
    }
  }
}
