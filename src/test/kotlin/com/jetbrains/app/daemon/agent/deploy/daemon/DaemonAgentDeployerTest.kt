package com.jetbrains.app.daemon.agent.deploy.daemon

import com.jetbrains.app.daemon.agent.deploy.DaemonConnectionDetails
import com.jetbrains.app.daemon.agent.deploy.DaemonListenOn
import com.jetbrains.app.daemon.agent.deploy.DeployAgentFailed
import com.jetbrains.app.daemon.agent.deploy.JbrDistributionProvider
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.impl.CommonOpenSshPathsProviderImpl
import com.jetbrains.app.daemon.openssh.impl.OpenSshConnectionServiceImpl
import com.jetbrains.app.daemon.openssh.impl.SshAuthenticationManager
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.daemon.openssh.impl.SshExecutableValidatorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.DynamicPortAllocatorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentConflictDetectorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentInterfaceFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshCommandBuilderImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshConfigDumperImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshKeyResolverImpl
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionProvider
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.network.PortRange
import com.jetbrains.app.ssh.SshError
import com.jetbrains.app.ssh.SshProcess
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

/**
 * Deploys the stand-in agent to this machine through its own sshd (on a high port) and the agent's
 * download served at `JETBRAINS_DAEMON_AGENT_DOWNLOAD_HOST` (a port pom.xml reserves).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DaemonAgentDeployerTest {
  private val dir: Path = Files.createTempDirectory("deploy-test")
  private val remoteCache: Path = dir.resolve("remote/jetbrainsd-agent")
  private val port = ServerSocket(0).use { it.localPort }
  private val downloadHost = System.getenv("JETBRAINS_DAEMON_AGENT_DOWNLOAD_HOST")
  private val served = ConcurrentHashMap<String, ByteArray>()
  private val requests = ConcurrentHashMap<String, Int>()
  private lateinit var sshd: Process
  private lateinit var server: HttpServer
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val processes = mutableListOf<SshProcess>()

  private val service: SshConnectionService by lazy {
    val commandBuilder = SshCommandBuilderImpl()
    val validator = SshExecutableValidatorImpl()
    OpenSshConnectionServiceImpl(
      authenticationManager = SshAuthenticationManager(scope),
      openSshFactory = OpenSshRunnerFactoryImpl(commandBuilder, DynamicPortAllocatorImpl(), validator, scope),
      askpassServiceInfo = AskpassServiceInfo(null, emptyMap()),
      sshCacheDir = dir.resolve("cache"),
      sshOutputDump = null,
      commonOpenSshPathsProvider = CommonOpenSshPathsProviderImpl(validator),
      sshExecutableValidator = validator,
      sshConfigDumper = SshConfigDumperImpl(),
      sshKeyResolver = SshKeyResolverImpl(SshAgentInterfaceFactoryImpl(), commandBuilder, scope),
      sshAgentConflictDetector = SshAgentConflictDetectorImpl(),
      scope = scope,
    )
  }

  private val promptHandler = object : SshPromptHandler {
    override suspend fun handle(sessionId: String, prompt: SshPrompt.Password) = SshPromptAnswer.Auth.Cancel
    override suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase) = SshPromptAnswer.Auth.Cancel
    override suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint) = SshPromptAnswer.Fingerprint.NO
    override suspend fun handle(sessionId: String, prompt: SshPrompt.Generic) = SshPromptAnswer.Auth.Cancel
    override suspend fun shouldAddKeyToSshAgent(keyPath: String) = false
    override suspend fun notifyAddKeyToAgentFailed(keyPath: String, message: String) {}
    override suspend fun reportError(sessionId: String, message: String) {}
  }

  private val config = object : OpenSshConfig {
    override val sshExecutableOverride: StateFlow<String?> = MutableStateFlow(null)
    override val dynamicForwardingPortRangeOverride: StateFlow<PortRange?> = MutableStateFlow(null)
  }

  private fun connectionInfo(port: Int = this.port) = ConnectionInfo(
    host = "127.0.0.1",
    userName = System.getProperty("user.name"),
    port = port,
    privateKeyPaths = null,
    sshConfigPath = dir.resolve("ssh_config").toString(),
    shouldUseSystemSshAgent = false,
    environment = emptyMap(),
  )

  private fun run(vararg command: String) =
    check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()

  /** Serves the stand-in agent of [build] for Linux x64, as the deploy asks for it, with its .sha256. */
  private fun serveAgent(build: String) {
    val agent = dir.resolve("agent-$build").also { it.resolve("bin").createDirectories() }
    agent.resolve("bin/agent").writeText("""
      |#!/bin/sh
      |exec "${'$'}JAVA_HOME/bin/java" ${'$'}JAVA_OPTS -cp '${System.getProperty("java.class.path")}' standin.agent.StandInAgentKt --agent-version $build "${'$'}@"
      |""".trimMargin())
    agent.resolve("bin/agent").toFile().setExecutable(true)
    val archive = dir.resolve("agent-$build.tar.gz")
    run("tar", "czf", archive.toString(), "-C", agent.toString(), "bin")
    val path = "/toolbox/agent/tbcli-linux-x64-$build-nojre.tar.gz"
    served[path] = archive.readBytes()
    served["$path.sha256"] = sha256(archive.readBytes()).toByteArray()
  }

  @BeforeAll
  fun start() {
    run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("hostkey").toString())
    run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("id").toString())
    Files.copy(dir.resolve("id.pub"), dir.resolve("authorized_keys"))
    dir.resolve("known_hosts").writeText("[127.0.0.1]:$port ${dir.resolve("hostkey.pub").readText()}")
    dir.resolve("sshd_config").writeText("""
      |ListenAddress 127.0.0.1
      |HostKey $dir/hostkey
      |AuthorizedKeysFile $dir/authorized_keys
      |PidFile $dir/sshd.pid
      |UsePAM no
      |StrictModes no
      |SetEnv XDG_CACHE_HOME=$dir/remote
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

    server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(downloadHost).port), 0)
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      requests.merge(path, 1, Int::plus)
      val body = served[path]
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      exchange.responseBody.use { if (body != null) it.write(body) }
    }
    server.start()
    serveAgent("1.0.1")
    serveAgent("1.0.2")
    // The JRE's archive (pinned by its sha256) can't be served here: the one in the remote cache is this Java
    remoteCache.resolve("jbr").createDirectories()
      .resolve("${JbrDistributionProvider.JBR_PREFIX}-linux-x64-${JbrDistributionProvider.JBR_SUFFIX}")
      .createSymbolicLinkPointingTo(Path.of(System.getProperty("java.home")))
    repeat(50) { if (!dir.resolve("sshd.log").readText().contains("listening")) Thread.sleep(100) }
  }

  @AfterAll
  fun stop() {
    processes.forEach { it.close(true) }
    remoteCache.resolve("agent.pid").takeIf { it.exists() }?.let { ProcessHandle.of(it.readText().trim().toLong()).ifPresent(ProcessHandle::destroy) }
    sshd.destroy()
    sshd.waitFor(5, TimeUnit.SECONDS)
    server.stop(0)
    scope.cancel()
    dir.toFile().deleteRecursively()
  }

  private suspend fun deploy(build: String, port: Int = this.port): DaemonConnectionDetails {
    val version = AgentHandshakeVersionNumber(0, "20231108", build)
    val (process, details) = DaemonAgentDeployer.deploy(service, config, promptHandler, connectionInfo(port), build, AgentHandshakeVersionProvider(version, version))
    processes += process
    // The agent answers through the SOCKS port of the deploy's ssh process
    val rest = details.restListenOn as DaemonListenOn.Tcp
    val status = URL("http://${rest.address}:${rest.port}/status")
      .openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", process.dynamicForwardingPort!!)))
      .apply { setRequestProperty("Authorization", "Bearer ${details.authToken}") }
      .getInputStream().use { String(it.readBytes()) }
    assertTrue(status.contains("\"status\":\"ok\""), status)
    return details
  }

  @Test
  fun `the agent is deployed, found running, redeployed for another build, and a refused host fails`() = runBlocking {
    withTimeout(120_000) {
      val first = deploy("1.0.1")
      assertEquals(1, requests["/toolbox/agent/tbcli-linux-x64-1.0.1-nojre.tar.gz"])

      assertEquals(first, deploy("1.0.1"))
      assertEquals(1, requests["/toolbox/agent/tbcli-linux-x64-1.0.1-nojre.tar.gz"])

      val other = deploy("1.0.2")
      assertNotEquals(first.authToken, other.authToken)
      assertEquals(1, requests["/toolbox/agent/tbcli-linux-x64-1.0.2-nojre.tar.gz"])

      val refused = assertFailsWith<DeployAgentFailed> { deploy("1.0.2", ServerSocket(0).use { it.localPort }) }
      assertEquals(listOf<SshError>(SshError.ConnectionRefused), refused.sshErrors)
    }
  }

  @Test
  fun `a download request for an unknown url or with a wrong sha256 is refused`() = runBlocking {
    withTimeout(60_000) {
      val url = "$downloadHost/other.tar.gz"
      served["/other.tar.gz"] = "other".toByteArray()
      val connection = service.connect(config, promptHandler, connectionInfo())
      val command = connection.executeCommand(arrayOf("cat"), false, false, false).also { processes += it }
      val target = dir.resolve("uploaded.tar.gz")
      val provider = DaemonAgentDistributionProviderImpl("1.0.1")

      val unknown = assertFailsWith<IllegalStateException> {
        DaemonAgentDeploymentDownloadRequestHandler(provider, emptyMap(), Logger)
          .handleDownloadRequest(url, target.toString(), connection, command, false)
      }
      assertEquals("Requested unknown URL: $url", unknown.message)

      val mismatch = assertFailsWith<IllegalStateException> {
        DaemonAgentDeploymentDownloadRequestHandler(provider, mapOf(url to "0".repeat(64)), Logger)
          .handleDownloadRequest(url, target.toString(), connection, command, false)
      }
      assertTrue(mismatch.message!!.endsWith("has an incorrect sha256 checksum"), mismatch.message)
      assertTrue(!target.exists())
    }
  }
}
