package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.impl.runner.DynamicPortAllocatorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentConflictDetectorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentInterfaceFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshCommandBuilderImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshConfigDumperImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshKeyResolverImpl
import com.jetbrains.app.network.PortRange
import com.jetbrains.app.ssh.SshError
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.toList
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
  private val dir: Path = Files.createTempDirectory("ssh-test")
  private val port = ServerSocket(0).use { it.localPort }
  private lateinit var sshd: Process
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val askpassServer = ServerSocket(0)
  private val prompts = mutableListOf<SshPrompt>()

  private val validator = SshExecutableValidatorImpl()
  private val authenticationManager = SshAuthenticationManager(scope)
  private val askpassHandler = AskpassHandlerImpl(authenticationManager)

  private val service: SshConnectionService by lazy {
    val commandBuilder = SshCommandBuilderImpl()
    PooledSshConnectionService(
      underlyingService = OpenSshConnectionServiceImpl(
        authenticationManager = authenticationManager,
        openSshFactory = OpenSshRunnerFactoryImpl(commandBuilder, DynamicPortAllocatorImpl(), validator, scope),
        // stands in for `jetbrainsd sshAskpass`: hands the session id and prompt to the askpass handler
        askpassServiceInfo = AskpassServiceInfo(script("askpass.sh", """
          |#!/bin/bash
          |exec 3<>/dev/tcp/127.0.0.1/${askpassServer.localPort}
          |printf '%s\n%s\n' "${'$'}TB_ASKPASS_SESSION_ID" "${'$'}(printf %s "${'$'}*" | base64 -w0)" >&3
          |head -n1 <&3
          |""".trimMargin()).toString(), emptyMap()),
        sshCacheDir = dir.resolve("cache"),
        sshOutputDump = SshOutputDumpImpl(dir.resolve("logs"), Clock.System, scope),
        commonOpenSshPathsProvider = CommonOpenSshPathsProviderImpl(validator),
        sshExecutableValidator = validator,
        sshConfigDumper = SshConfigDumperImpl(),
        sshKeyResolver = SshKeyResolverImpl(SshAgentInterfaceFactoryImpl(), commandBuilder, scope),
        sshAgentConflictDetector = SshAgentConflictDetectorImpl(),
        scope = scope,
      ),
    )
  }

  private val promptHandler = object : SshPromptHandler {
    override suspend fun handle(sessionId: String, prompt: SshPrompt.Password) = SshPromptAnswer.Auth.Cancel
    override suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase): SshPromptAnswer.Auth {
      prompts += prompt
      return SshPromptAnswer.Auth.Answer("secret")
    }
    override suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint): SshPromptAnswer.Fingerprint {
      prompts += prompt
      return SshPromptAnswer.Fingerprint.YES
    }
    override suspend fun handle(sessionId: String, prompt: SshPrompt.Generic) = SshPromptAnswer.Auth.Cancel
    override suspend fun shouldAddKeyToSshAgent(keyPath: String) = false
    override suspend fun notifyAddKeyToAgentFailed(keyPath: String, message: String) {}
    override suspend fun reportError(sessionId: String, message: String) {}
  }

  private val config = object : OpenSshConfig {
    override val sshExecutableOverride: StateFlow<String?> = MutableStateFlow(null)
    override val dynamicForwardingPortRangeOverride: StateFlow<PortRange?> = MutableStateFlow(null)
  }

  private fun script(name: String, text: String): Path =
    dir.resolve(name).also { it.writeText(text); it.toFile().setExecutable(true) }

  private fun run(vararg command: String) =
    check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }

  private fun connectionInfo(host: String = "127.0.0.1", port: Int = this.port) = ConnectionInfo(
    host = host,
    userName = System.getProperty("user.name"),
    port = port,
    privateKeyPaths = null,
    sshConfigPath = dir.resolve("ssh_config").toString(),
    shouldUseSystemSshAgent = false,
    environment = emptyMap(),
  )

  @BeforeAll
  fun startSshd() {
    run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("hostkey").toString())
    run("ssh-keygen", "-q", "-t", "ed25519", "-N", "secret", "-f", dir.resolve("id").toString())
    Files.copy(dir.resolve("id.pub"), dir.resolve("authorized_keys"))
    dir.resolve("sshd_config").writeText("""
      |ListenAddress 127.0.0.1
      |HostKey $dir/hostkey
      |AuthorizedKeysFile $dir/authorized_keys
      |PidFile $dir/sshd.pid
      |UsePAM no
      |StrictModes no
      |""".trimMargin())
    dir.resolve("ssh_config").writeText("""
      |Host *
      |  UserKnownHostsFile $dir/known_hosts
      |  GlobalKnownHostsFile /dev/null
      |  IdentityFile $dir/id
      |  IdentitiesOnly yes
      |""".trimMargin())
    sshd = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-p", "$port", "-f", dir.resolve("sshd_config").toString())
      .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start()
    thread(isDaemon = true) {
      while (true) {
        val socket = runCatching { askpassServer.accept() }.getOrNull() ?: break
        thread(isDaemon = true) {
          socket.use {
            val reader = it.getInputStream().bufferedReader()
            val sessionId = reader.readLine()
            val prompt = String(Base64.getDecoder().decode(reader.readLine()))
            val answer = runBlocking { askpassHandler.handleAskpass(sessionId, prompt) }
            it.getOutputStream().write("$answer\n".toByteArray())
          }
        }
      }
    }
    repeat(50) { if (!dir.resolve("sshd.log").readText().contains("listening")) Thread.sleep(100) }
  }

  @AfterAll
  fun stopSshd() {
    sshd.destroy()
    sshd.waitFor(5, TimeUnit.SECONDS)
    askpassServer.close()
    scope.cancel()
    dir.toFile().deleteRecursively()
  }

  @Test
  fun `commands run on the remote host after the host key and passphrase prompts are answered`() = runBlocking {
    withTimeout(60_000) {
      assertTrue(CommonOpenSshPathsProviderImpl(validator).getDefaultRecommendedExecutable()!!.version.startsWith("OpenSSH"))
      val connection = service.connect(config, promptHandler, connectionInfo())

      val echo = connection.executeCommand(arrayOf("echo", "hi"), false, false, false)
      assertEquals(0, echo.awaitFinished())
      assertEquals(listOf("hi"), echo.getOutput().toList())
      assertEquals(listOf("Fingerprint", "Passphrase"), prompts.map { it::class.simpleName })
      assertEquals(emptyList(), echo.awaitErrors())

      val cat = service.connect(config, promptHandler, connectionInfo())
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
      val closedPort = ServerSocket(0).use { it.localPort }
      val refused = service.connect(config, promptHandler, connectionInfo(port = closedPort))
        .executeCommand(arrayOf("true"), false, false, false)
      assertEquals(255, refused.awaitFinished())
      assertEquals(listOf<SshError>(SshError.ConnectionRefused), refused.awaitErrors())

      val unknown = service.connect(config, promptHandler, connectionInfo(host = "nonexistent.invalid"))
        .executeCommand(arrayOf("true"), false, false, false)
      assertEquals(255, unknown.awaitFinished())
      assertEquals(listOf<SshError>(SshError.UnresolvedHostname("nonexistent.invalid", "Name or service not known")), unknown.awaitErrors())
    }
  }
}
