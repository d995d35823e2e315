/*
 * Deploys an agent over ssh to this machine's own sshd and checks the deploy end to end. A local
 * HTTP server on the download host's port serves agent archives and their checksum files, and
 * counts every path requested. The remote cache's `jbr` entry is a link to this JVM's Java.
 * `start` must run before both tests and `stop` after them; the tests share the sshd, the served
 * map, the request counters and the list of ssh processes that `stop` closes. Each deploy is
 * confirmed by asking the agent's REST status through the ssh process's SOCKS port.
 */
package com.jetbrains.app.daemon.agent.deploy.daemon

import com.jetbrains.app.daemon.agent.deploy.DaemonConnectionDetails
import com.jetbrains.app.daemon.agent.deploy.DaemonListenOn
import com.jetbrains.app.daemon.agent.deploy.JbrDistributionProvider
import com.jetbrains.app.daemon.endpoints.remDev.server.DaemonRemDevApiServerImpl
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployError
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployRequest
import com.jetbrains.app.daemon.endpoints.ssh.server.SshConnectionRegistry
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.openssh.impl.TestSshd
import com.jetbrains.app.daemon.openssh.impl.runChecked
import com.jetbrains.app.daemon.openssh.impl.testOpenSshConfig
import com.jetbrains.app.daemon.openssh.impl.testPromptHandler
import com.jetbrains.app.daemon.openssh.impl.testSshConnectionService
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionProvider
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.ssh.SshProcess
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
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
  private val sshd = TestSshd("deploy-test")
  private val dir = sshd.dir
  /**
   * This is where the test expects the remote side's agent files. `start` sets `XDG_CACHE_HOME` to
   * `dir/remote` for the sshd, so the test can place the JRE link here and read `agent.pid` later.
   */
  private val remoteCache: Path = dir.resolve("remote/jetbrainsd-agent")
  /**
   * Must be set: its port is the one the HTTP server binds, and the download test builds its URL
   * from it.
   */
  private val downloadHost = System.getenv("JETBRAINS_DAEMON_AGENT_DOWNLOAD_HOST")
  /**
   * Maps a request path to its body; any path not in this map is answered with 404.
   */
  private val served = ConcurrentHashMap<String, ByteArray>()
  /**
   * Counts requests per path, which shows whether a deploy downloaded again: 1 after the first
   * deploy of a build, and still 1 after a reused deploy.
   */
  private val requests = ConcurrentHashMap<String, Int>()
  private lateinit var server: HttpServer
  /**
   * `SupervisorJob` keeps one failing child from cancelling the scope shared by the ssh service
   * and the prompt registry; `stop` cancels and joins it.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Every ssh process opened by `deploy` or the download test; `stop` closes each one forcibly.
   */
  private val processes = mutableListOf<SshProcess>()

  /**
   * Built on first use, which comes after `start` has launched the sshd.
   */
  private val service by lazy { testSshConnectionService(scope, dir) }
  private val promptHandler = testPromptHandler()

  /**
   * Gives the lowercase hex digest, 64 characters, which is written as the text of the `.sha256`
   * file.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()

  /** Serves the stand-in agent of [build] for Linux x64, as the deploy asks for it, with its .sha256. */
  private fun serveAgent(build: String) {
    val agent = dir.resolve("agent-$build").also { it.resolve("bin").createDirectories() }
    // The escaped dollars leave `JAVA_HOME`, `JAVA_OPTS` and the arguments for the shell to expand
    // at run time. The class path is fixed now, and the build is passed as `--agent-version`.
    agent.resolve("bin/agent").writeText("""
      |#!/bin/sh
      |exec "${'$'}JAVA_HOME/bin/java" ${'$'}JAVA_OPTS -cp '${System.getProperty("java.class.path")}' standin.agent.StandInAgentKt --agent-version $build "${'$'}@"
      |""".trimMargin())
    agent.resolve("bin/agent").toFile().setExecutable(true)
    val archive = dir.resolve("agent-$build.tar.gz")
    // With `-C`, tar runs inside the agent folder, so the archive holds `bin/agent` at its top.
    runChecked("tar", "czf", archive.toString(), "-C", agent.toString(), "bin")
    // For example, build `1.0.1` is served at `/toolbox/agent/tbcli-linux-x64-1.0.1-nojre.tar.gz`,
    // and its checksum at the same path plus `.sha256`.
    val path = "/toolbox/agent/tbcli-linux-x64-$build-nojre.tar.gz"
    served[path] = archive.readBytes()
    served["$path.sha256"] = sha256(archive.readBytes()).toByteArray()
  }

  @BeforeAll
  fun start() {
    // `knownHost = true` and the `SetEnv` line make the remote side's cache resolve under
    // `dir/remote`, where `remoteCache` points.
    sshd.start(knownHost = true, sshdOptions = "SetEnv XDG_CACHE_HOME=$dir/remote\n")
    // Binds loopback on the download host's port, so the deploy's downloads reach this server; a
    // backlog of 0 means the system default.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(downloadHost).port), 0)
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      requests.merge(path, 1, Int::plus)
      val body = served[path]
      // Unknown paths get 404 with length -1, which sends no body; known paths get their exact
      // byte length.
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      exchange.responseBody.use { if (body != null) it.write(body) }
    }
    server.start()
    // Two builds are served, so the test can redeploy a different one.
    serveAgent("1.0.1")
    serveAgent("1.0.2")
    // The JRE's archive (pinned by its sha256) can't be served here: the one in the remote cache is this Java
    remoteCache.resolve("jbr").createDirectories()
      .resolve("${JbrDistributionProvider.JBR_PREFIX}-linux-x64-${JbrDistributionProvider.JBR_SUFFIX}")
      .createSymbolicLinkPointingTo(Path.of(System.getProperty("java.home")))
  }

  @AfterAll
  fun stop() {
    processes.forEach { it.close(true) }
    // The deployed agent is not a child of this JVM, so if `agent.pid` exists, the process whose
    // pid it holds is destroyed.
    remoteCache.resolve("agent.pid").takeIf { it.exists() }?.let { ProcessHandle.of(it.readText().trim().toLong()).ifPresent(ProcessHandle::destroy) }
    server.stop(0)
    // the ssh runs' clean-up in the scope reads their askpass logs under the sshd's folder: it ends first
    runBlocking { scope.coroutineContext.job.cancelAndJoin() }
    sshd.close()
  }

  private suspend fun deploy(build: String): DaemonConnectionDetails {
    val version = AgentHandshakeVersionNumber(0, "20231108", build)
    // The ssh process is kept in `processes` and stays open, because the agent is reached through
    // its forwarded SOCKS port below.
    val (process, details) = DaemonAgentDeployer.deploy(service, testOpenSshConfig, promptHandler, sshd.connectionInfo(), build, AgentHandshakeVersionProvider(version, version))
    processes += process
    // The agent answers through the SOCKS port of the deploy's ssh process
    val rest = details.restListenOn as DaemonListenOn.Tcp
    // The cast fails the test if the REST address is not TCP.
    val status = URL("http://${rest.address}:${rest.port}/status")
      .openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", process.dynamicForwardingPort!!)))
      .apply { setRequestProperty("Authorization", "Bearer ${details.authToken}") }
      .getInputStream().use { String(it.readBytes()) }
    // The status must report ok, and the bearer token from the details must be accepted.
    assertTrue(status.contains("\"status\":\"ok\""), status)
    return details
  }

  @Test
  fun `the agent is deployed, found running, redeployed for another build, kept for a missing build, and a refused host is an error`() = runBlocking {
    withTimeout(120_000) {
      val first = deploy("1.0.1")
      // The first deploy of `1.0.1` downloads its archive once.
      assertEquals(1, requests["/toolbox/agent/tbcli-linux-x64-1.0.1-nojre.tar.gz"])

      // Deploying the same build again gives equal details, token included, and the count stays 1.
      // This shows the running agent was found and reused without a new download.
      assertEquals(first, deploy("1.0.1"))
      assertEquals(1, requests["/toolbox/agent/tbcli-linux-x64-1.0.1-nojre.tar.gz"])

      val other = deploy("1.0.2")
      // A different token shows the agent was replaced for the new build, whose archive was
      // fetched once.
      assertNotEquals(first.authToken, other.authToken)
      assertEquals(1, requests["/toolbox/agent/tbcli-linux-x64-1.0.2-nojre.tar.gz"])

      // A build the download host does not have fails before the running agent is stopped
      assertFails { deploy("9.9.9") }
      // After the failed deploy, `1.0.2` still answers with the same details.
      assertEquals(other, deploy("1.0.2"))

      // The daemon's `deployAgent` answers an error for a host that refuses the connection
      val connections = SshConnectionRegistry()
      val prompts = WebSocketPromptHandlerRegistry()
      // The port comes from a socket that is closed at once, so nothing listens there and the ssh
      // connection is refused.
      val handle = connections.register(sshd.connectionInfo(port = ServerSocket(0).use { it.localPort })).connectionHandle
      prompts.create(handle, scope)
      val refused = DaemonRemDevApiServerImpl(service, prompts, connections)
        .deployAgent(AgentDeployRequest { connectionHandle = handle; agentVersion = "1.0.2" })
      // The error text carries ssh's exit code and the kinds of ssh error found.
      assertEquals("Exit Code: 255. Errors: ConnectionRefused", assertIs<AgentDeployError>(refused).error)
    }
  }

  @Test
  fun `a download request for an unknown url or with a wrong sha256 is refused`() = runBlocking {
    withTimeout(60_000) {
      val url = "$downloadHost/other.tar.gz"
      served["/other.tar.gz"] = "other".toByteArray()
      val connection = service.connect(testOpenSshConfig, promptHandler, sshd.connectionInfo())
      val command = connection.executeCommand(arrayOf("cat"), false, false, false).also { processes += it }
      val target = dir.resolve("uploaded.tar.gz")
      // The provider is for build `1.0.1`, but the URL requested below is not one of its
      // downloads.
      val provider = DaemonAgentDistributionProviderImpl("1.0.1")

      // With an empty checksum map, the handler treats the URL as unknown and throws.
      val unknown = assertFailsWith<IllegalStateException> {
        DaemonAgentDeploymentDownloadRequestHandler(provider, emptyMap(), Logger)
          .handleDownloadRequest(url, target.toString(), connection, command, false)
      }
      assertEquals("Requested unknown URL: $url", unknown.message)

      // A checksum is pinned for the URL but differs from the served bytes' sha256, so the handler
      // refuses the download.
      val mismatch = assertFailsWith<IllegalStateException> {
        DaemonAgentDeploymentDownloadRequestHandler(provider, mapOf(url to "0".repeat(64)), Logger)
          .handleDownloadRequest(url, target.toString(), connection, command, false)
      }
      assertTrue(mismatch.message!!.endsWith("has an incorrect sha256 checksum"), mismatch.message)
      // A refused download leaves no file at the target path.
      assertTrue(!target.exists())
    }
  }
}
