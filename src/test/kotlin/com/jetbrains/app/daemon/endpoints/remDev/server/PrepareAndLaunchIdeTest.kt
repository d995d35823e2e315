/*
 * Drives PrepareAndLaunchIdeWorkflow against a StandInAgent that is started only when the agent
 * client deploys it. Each demo build exists twice: as a backend archive in the agent's builds
 * directory, and as a client with a manifest in the downloader's cache. Each run gives the
 * workflow a closed channel of preset answers and collects everything it sends back. The tests
 * then check which question each remote state raises, the final outcome, and the arguments that
 * the fake client launcher logs.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.client.AgentConnectionDetails
import com.jetbrains.app.daemon.agent.client.AgentDeployer
import com.jetbrains.app.daemon.agent.endpoints.system.client.agentSystemApi
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolRequest
import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonToClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.LaunchError
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeDecision
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeAsk
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeError
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeFinished
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.StatusEvent
import com.jetbrains.app.daemon.network.DefaultHttpClientProvider
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadInfo
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloader
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloaderConfiguration
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest.ManifestGenerator
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest.ManifestGeneratorConfiguration
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.signature.SignatureVerifier
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.signature.SignatureVerifierConfiguration
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.withTransactor
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.agent.StandInAgent
import standin.agent.StandInAgentConfig
import java.nio.file.attribute.PosixFilePermissions

/** The prepare-and-launch dialogue against the stand-in agent, with clients already in the download cache. */
class PrepareAndLaunchIdeTest {
    /**
     * JUnit supplies a fresh directory for each test, so builds, cache, agent data and the launch
     * log never carry over between tests.
     */
    @TempDir
    lateinit var dir: Path
    /**
     * Set only once the workflow deploys the agent, so stopAgent closes an agent only if one was
     * started.
     */
    private var agent: StandInAgent? = null

    /**
     * Each deploy starts a new agent with the same token it returns, reachable on loopback at the
     * agent's REST port.
     */
    private val deployer = object : AgentDeployer {
        override suspend fun deployAgent(): AgentConnectionDetails {
            val builds = dir.resolve("builds").createDirectories()
            val started = StandInAgent(StandInAgentConfig(0, 0, "token", dir.resolve("data"), AgentHandshakeVersionNumber(0, "", "1.0"), builds)).start()
            agent = started
            return AgentConnectionDetails("127.0.0.1", started.restPort, "token", null)
        }
    }

    @AfterEach
    fun stopAgent() {
        agent?.close()
    }

    private val config by lazy { FrontendDownloaderConfiguration("http://127.0.0.1:1/cwm", dir.resolve("cache"), dir.resolve("tmp").createDirectories()) }
    /**
     * One generator serves both build() and the downloader, so the test's manifests are made with
     * the same settings the downloader is given.
     */
    private val manifestGenerator = ManifestGenerator(ManifestGeneratorConfiguration(modifiedDateInManifestIncluded = true))
    /**
     * One line per client launch, appended by client.sh. The list is empty before the first
     * launch.
     */
    private val launched get() = dir.resolve("launched").let { if (it.exists()) it.readLines() else emptyList() }

    // A backend build of tool "demo" on the agent, and an up-to-date client of the same build whose launcher records its arguments
    private fun build(buildNumber: String) {
        // The backend's content is only bin/launch.sh, which sleeps so the tool stays running
        // after launch.
        val tool = dir.resolve("tool-$buildNumber").also { it.resolve("bin").createDirectories() }
        tool.resolve("bin/launch.sh").writeText("exec sleep 60\n")
        // The archive has bin at its root and is named demo-<build>.tar.gz. waitFor makes sure it
        // is complete before any run reads it.
        ProcessBuilder("tar", "czf", dir.resolve("builds/demo-$buildNumber.tar.gz").toString(), "-C", tool.toString(), "bin").start().waitFor()
        // The client is placed at the path the downloader computes for this build, so the workflow
        // finds it in the cache.
        val client = FrontendDownloadInfo.build(buildNumber, config.cacheDirectory, config.tempDirectory, config).targetPath
        client.resolve("bin").createDirectories()
        // Product info points the Linux launch at bin/client.sh, the script the workflow runs for
        // the client.
        client.resolve("product-info.json").writeText("""{"launch":[{"os":"Linux","launcherPath":"bin/client.sh"}]}""")
        // $* is not a Kotlin template and reaches the shell unchanged, so every launch appends all
        // its arguments as one line to the launched file.
        client.resolve("bin/client.sh").writeText("#!/bin/sh\necho \"$*\" >> '${dir.resolve("launched")}'\n")
            .also { client.resolve("bin/client.sh").setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x")) }
        // The manifest is written after every client file exists, so it covers the launcher and
        // product info.
        manifestGenerator.generateAndWriteManifestToDisk(client)
    }

    private fun withAgent(block: suspend CoroutineScope.(AgentClient, RemDevSessionManager) -> Unit) = runBlocking {
        dir.resolve("builds").createDirectories()
        // All five builds are prepared before each test. Which one a run asks for decides the
        // question (same major build versus another, 241/242 versus 262).
        listOf("241.1", "241.2", "242.1", "262.1", "262.2").forEach(::build)
        withTimeout(60.seconds) {
            withTransactor(LeaderTransactorMiddleware()) {
                change { register(IntellijIde) }
                AgentClient.create(Logger.tag("test"), deployer).use { client ->
                    coroutineScope {
                        // The session manager lives in this scope. cancelChildren then stops
                        // whatever the block or the sessions left running, so coroutineScope can
                        // return before the agent client is closed.
                        block(client, RemDevSessionManager(this))
                        coroutineContext.cancelChildren()
                    }
                }
            }
        }
    }

    // Runs the dialogue for demo [buildNumber], answering each question with the next of [answers]
    private suspend fun run(
        client: AgentClient, sessions: RemDevSessionManager, buildNumber: String, vararg answers: String,
    ): List<RemDevPrepareAndLaunchIdeResponse> = coroutineScope {
        // With capacity for every answer, the sends below complete without a receiver. Closing the
        // channel afterwards means a question with no answer left meets a closed channel, which
        // the second test expects as an error.
        val decisions = Channel<RemDevPrepareAndLaunchIdeDecision>(answers.size)
        // Unbounded, so the workflow never suspends while sending progress.
        val outgoing = Channel<RemDevPrepareAndLaunchIdeResponse>(Channel.UNLIMITED)
        val http = DefaultHttpClientProvider()
        val downloader = FrontendDownloader(config, http, SignatureVerifier(SignatureVerifierConfiguration(URI("http://127.0.0.1:1/KEYS"), config.tempDirectory), http), manifestGenerator)
        answers.forEach { decisions.send(RemDevPrepareAndLaunchIdeDecision(it)) }
        decisions.close()
        // The workflow returns once it has finished or failed. Only then is outgoing closed, which
        // lets toList stop draining.
        PrepareAndLaunchIdeWorkflow(client, decisions, outgoing, sessions, downloader).run("demo", buildNumber, "/p", "host", null, false)
        outgoing.close()
        outgoing.toList()
    }

    // The questions and the outcome, without the progress reports
    private fun List<RemDevPrepareAndLaunchIdeResponse>.dialogue() =
        filter { it is RemDevPrepareAndLaunchIdeAsk || it is RemDevPrepareAndLaunchIdeFinished || it is RemDevPrepareAndLaunchIdeError }

    /**
     * Reads until the channel is closed, so it must be called only after close, or it waits
     * forever.
     */
    private suspend fun Channel<RemDevPrepareAndLaunchIdeResponse>.toList() = buildList { for (r in this@toList) add(r) }

    @Test
    fun `installs a missing build, launches it and the client, which then gets the backend's status`() = withAgent { client, sessions ->
        val responses = run(client, sessions, "241.1")
        // Before the final response the workflow has sent at least one state update.
        responses.dropLast(1).filterIsInstance<RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeStateUpdate>().also { assert(it.isNotEmpty()) }
        val finished = assertIs<RemDevPrepareAndLaunchIdeFinished>(responses.last())
        assertEquals("241.1", finished.buildNumber)
        // Exactly one tool is installed on the agent, and it is running.
        assertEquals(true, client.agentSystemApi().listTools().tools.single().isRunning)

        // The client was launched once, with a single argument of "jdws:" followed by the session
        // id, and that id must be registered in the session manager.
        val sessionId = launched.single().removePrefix("jdws:")
        val session = assertNotNull(sessions.getSession(sessionId))
        val incoming = Channel<ClientToDaemonMessage>()
        val toClient = Channel<DaemonToClientMessage>(Channel.UNLIMITED)
        // ServeClientConnection runs as the body of a coroutine scope. Its first message to the
        // client is the backend's status, here NoProblem.
        val connection = launch { coroutineScope(ServeClientConnection(incoming, sessionId, session, toClient)) }
        assertEquals(DaemonToClientMessage.StatusReport(StatusEvent.NoProblem), toClient.receive())
        // the client goes: the connection ends although the backend status never does
        incoming.close()
        connection.join()
    }

    @Test
    fun `asks for a decision by the remote IDE's build and state, and refuses answers outside the question`() = withAgent { client, sessions ->
        fun ask(scenario: String, build: String) = RemDevPrepareAndLaunchIdeAsk(scenario, "demo", build)
        // The first run installs and launches 241.1 without asking anything.
        assertIs<RemDevPrepareAndLaunchIdeFinished>(run(client, sessions, "241.1").last())

        // an older build of the same major build runs: it can only be stopped and updated
        val refused = run(client, sessions, "241.2", "use").dialogue()
        // "use" is not an allowed answer to only_stop. The workflow ends with an error naming the
        // scenario and launches nothing.
        assertEquals(listOf(ask("only_stop", "241.1"), RemDevPrepareAndLaunchIdeError(LaunchError.GenericLaunchError("Unsupported decision for only_stop."))), refused)
        // "update" replaces 241.1. Afterwards only 241.2 is left, as the tool list below shows.
        val updated = run(client, sessions, "241.2", "update")
        assertEquals(ask("only_stop", "241.1"), updated.first())
        assertEquals("241.2", assertIs<RemDevPrepareAndLaunchIdeFinished>(updated.last()).buildNumber)

        // another major build runs: stop it for an update, or install beside it
        val installed = run(client, sessions, "242.1", "install")
        // The question names the running build, 241.2, not the requested one.
        assertEquals(ask("stop_or_install", "241.2"), installed.first())
        assertEquals("242.1", assertIs<RemDevPrepareAndLaunchIdeFinished>(installed.last()).buildNumber)
        // Installing beside leaves both builds on the agent.
        assertEquals(listOf("241.2", "242.1"), client.agentSystemApi().listTools().tools.map { it.buildNumber }.sorted())

        // nothing runs, an older build of the old flow is installed: update it, or install beside it
        val api = client.agentSystemApi()
        // Force-stops every tool, so the next run finds nothing running.
        api.listTools().tools.forEach { api.stopTool(StopToolRequest(it.channelId, force = true)) }
        val newFlow = run(client, sessions, "262.1", "install")
        assertEquals(ask("update_or_install", "242.1"), newFlow.first())
        // The new build's channel id is kept for the stop and use steps below.
        val channel = assertIs<RemDevPrepareAndLaunchIdeFinished>(newFlow.last()).channelId

        // a build of the new flow that is installed but stopped: update it, or use it as it is
        api.stopTool(StopToolRequest(channel, force = true))
        // Answering "use" keeps 262.1 even though 262.2 was requested, and Finished reports 262.1
        // on the same channel.
        val used = run(client, sessions, "262.2", "use").dialogue()
        assertEquals(listOf(ask("update_or_use", "262.1"), RemDevPrepareAndLaunchIdeFinished("262.1", channel)), used)
        // running, it is used without a question; a closed connection answers nothing
        assertEquals(listOf(RemDevPrepareAndLaunchIdeFinished("262.1", channel)), run(client, sessions, "262.1").dialogue())
        // Stopped again, the next run must ask. No answers are given and the decision channel is
        // already closed, so the workflow reports the closed connection.
        api.stopTool(StopToolRequest(channel, force = true))
        assertEquals(
            listOf(ask("update_or_use", "262.1"), RemDevPrepareAndLaunchIdeError(LaunchError.GenericLaunchError("Connection closed while waiting for user decision"))),
            run(client, sessions, "262.2").dialogue(),
        )
        // One launch per finished run in this test: 241.1, 241.2, 242.1, 262.1 when installed,
        // when used, and when found running, which makes six.
        assertEquals(6, launched.count { it.startsWith("jdws:") })
    }
}
