/*
 * Runs end-to-end tests of the pooled OpenSSH connection service against a private `TestSshd`. A
 * shell script stands in for the askpass program: it sends ssh's session id and prompt over TCP to
 * a socket server in this class. That server passes them to `AskpassHandlerImpl`, which routes
 * them through `SshAuthenticationManager` to the test prompt handler. `prompts` records which
 * prompts reached the handler. Setup starts sshd and the accept loop. Teardown closes the socket,
 * cancels the coroutine scope and only then removes the sshd.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.ssh.SshError
import java.net.ServerSocket
import java.nio.file.Path
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

/**
 * Runs the system ssh against an sshd of its own (as the current user, on a high port),
 * answering prompts through the askpass round trip.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OpenSshConnectionTest {
  /**
   * Owns the temp directory that holds the keys, configs, askpass script and logs.
   */
  private val sshd = TestSshd("ssh-test")
  private val dir = sshd.dir
  /**
   * The SupervisorJob keeps one failed child from cancelling the others. Teardown cancels and
   * joins it as a whole.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Port 0 lets the OS choose a free port. The askpass script reads `localPort` when it is
   * generated.
   */
  private val askpassServer = ServerSocket(0)
  private val prompts = mutableListOf<SshPrompt>()

  /**
   * The authentication manager is shared by the connection service and the askpass handler. This
   * is how an askpass call finds the session's prompt handler.
   */
  private val authenticationManager = SshAuthenticationManager(scope)
  private val askpassHandler = AskpassHandlerImpl(authenticationManager)

  /**
   * Built on first use inside a test, after `startSshd` has run.
   */
  private val service: SshConnectionService by lazy {
    PooledSshConnectionService(
      underlyingService = testSshConnectionService(
        scope, dir, authenticationManager,
        // stands in for `jetbrainsd sshAskpass`: hands the session id and prompt to the askpass handler
        askpassServiceInfo = AskpassServiceInfo(script("askpass.sh", """
          |#!/bin/bash
          |exec 3<>/dev/tcp/127.0.0.1/${askpassServer.localPort}
          |printf '%s\n%s\n' "${'$'}TB_ASKPASS_SESSION_ID" "${'$'}(printf %s "${'$'}*" | base64 -w0)" >&3
          |head -n1 <&3
          |""".trimMargin()).toString(), emptyMap()),
        sshOutputDump = SshOutputDumpImpl(dir.resolve("logs"), Clock.System, scope),
      ),
    )
  }

  /**
   * Answers every passphrase prompt with "secret" and accepts the host key. Each such prompt is
   * recorded in `prompts`.
   */
  private val promptHandler = testPromptHandler(SshPromptAnswer.Auth.Answer("secret"), SshPromptAnswer.Fingerprint.YES) { prompts += it }

  private fun script(name: String, text: String): Path =
    dir.resolve(name).also { it.writeText(text); it.toFile().setExecutable(true) }

  @BeforeAll
  fun startSshd() {
    sshd.start(passphrase = "secret")
    thread(isDaemon = true) {
      while (true) {
        // `accept` throws once `stopSshd` closes the server socket. `runCatching` turns that into
        // null, which ends the loop.
        val socket = runCatching { askpassServer.accept() }.getOrNull() ?: break
        thread(isDaemon = true) {
          socket.use {
            val reader = it.getInputStream().bufferedReader()
            val sessionId = reader.readLine()
            // Reverses the script's base64 step, so multi-line prompts arrive intact.
            val prompt = String(Base64.getDecoder().decode(reader.readLine()))
            // The blocking socket thread waits for the suspending handler here. The reply is one
            // line, matching the script's `head -n1`.
            val answer = runBlocking { askpassHandler.handleAskpass(sessionId, prompt) }
            it.getOutputStream().write("$answer\n".toByteArray())
          }
        }
      }
    }
  }

  @AfterAll
  fun stopSshd() {
    askpassServer.close()
    // the ssh runs' clean-up in the scope reads their askpass logs under the sshd's folder: it ends first
    runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    sshd.close()
  }

  @Test
  fun `commands run on the remote host after the host key and passphrase prompts are answered`() = runBlocking {
    withTimeout(60_000) {
      // Checks that a system ssh is found and that its version string starts with "OpenSSH". The
      // rest of the test depends on that binary.
      assertTrue(CommonOpenSshPathsProviderImpl(SshExecutableValidatorImpl()).getDefaultRecommendedExecutable()!!.version.startsWith("OpenSSH"))
      val connection = service.connect(testOpenSshConfig, promptHandler, sshd.connectionInfo())

      val echo = connection.executeCommand(arrayOf("echo", "hi"), false, false, false)
      assertEquals(0, echo.awaitFinished())
      assertEquals(listOf("hi"), echo.getOutput().toList())
      // The first connection meets an unknown host key and an encrypted key, so the handler sees
      // the fingerprint prompt and then the passphrase prompt, in that order.
      assertEquals(listOf("Fingerprint", "Passphrase"), prompts.map { it::class.simpleName })
      assertEquals(emptyList(), echo.awaitErrors())

      val cat = service.connect(testOpenSshConfig, promptHandler, sshd.connectionInfo())
        .executeCommand(arrayOf("cat", ";", "exit", "3"), false, false, false)
      cat.consumeInput("one\ntwo\n".toByteArray())
      cat.closeInput()
      assertEquals(3, cat.awaitFinished())
      assertEquals(listOf("one", "two"), cat.getOutput().toList())
      // the host key is known now: only the passphrase is asked again
      assertEquals(listOf("Fingerprint", "Passphrase", "Passphrase"), prompts.map { it::class.simpleName })
    }
  }

  @Test
  fun `a refused port and an unknown host come back as errors`() = runBlocking {
    withTimeout(60_000) {
      // The port is bound and released at once, so nothing should be listening on it when ssh
      // connects.
      val closedPort = ServerSocket(0).use { it.localPort }
      val refused = service.connect(testOpenSshConfig, promptHandler, sshd.connectionInfo(port = closedPort))
        .executeCommand(arrayOf("true"), false, false, false)
      // ssh exits with 255 when it fails itself rather than the remote command failing. The cause
      // is reported separately through `awaitErrors`.
      assertEquals(255, refused.awaitFinished())
      assertEquals(listOf<SshError>(SshError.ConnectionRefused), refused.awaitErrors())

      val unknown = service.connect(testOpenSshConfig, promptHandler, sshd.connectionInfo(host = "nonexistent.invalid"))
        .executeCommand(arrayOf("true"), false, false, false)
      assertEquals(255, unknown.awaitFinished())
      assertEquals(listOf<SshError>(SshError.UnresolvedHostname("nonexistent.invalid", "Name or service not known")), unknown.awaitErrors())
    }
  }
}
