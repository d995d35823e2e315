package com.jetbrains.app.daemon.agent.client

import com.jetbrains.app.daemon.agent.endpoints.authn.client.ws.agentAuthnWsApi
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.AgentCredentials
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.JbAccount
import com.jetbrains.app.daemon.agent.endpoints.authn.shared.ws.JbAuthToken
import com.jetbrains.app.daemon.agent.endpoints.system.client.agentSystemApi
import com.jetbrains.app.daemon.agent.endpoints.system.client.ws.agentSystemWsApi
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolError
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolSuccess
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallFromArchiveRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationError
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationSuccess
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolSuccess
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorBuildNotFound
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolErrorToolNotFound
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.Project
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SideInstallToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationEvent
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolStatus
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.UpdateToolRequest
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.agent.StandInAgent
import standin.agent.StandInAgentConfig

class AgentClientTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Holds every agent deployed during a test, in order; the reconnect test counts them to detect
     * a redeploy.
     */
    private val agents = mutableListOf<StandInAgent>()

    private val deployer = object : AgentDeployer {
        override suspend fun deployAgent(): AgentConnectionDetails {
            val agent = StandInAgent(
                StandInAgentConfig(0, 0, "token", dir.resolve("data"), AgentHandshakeVersionNumber(0, "", "1.0"), dir.resolve("builds"), dir.resolve("projects")),
            ).start()
            agents += agent
            // Connects over loopback with the same token the agent was configured with.
            return AgentConnectionDetails("127.0.0.1", agent.restPort, "token", null)
        }
    }

    @AfterEach
    fun stopAgents() = agents.forEach { it.close() }

    /** A build of tool "demo" whose launcher runs until it is stopped. */
    private fun toolArchive(name: String): Path {
        val tool = dir.resolve("tool").also { it.resolve("bin").createDirectories() }
        // The launcher runs sleep 60, so a launched tool stays up long enough to be seen running
        // and then stopped.
        tool.resolve("bin/launch.sh").writeText("exec sleep 60\n")
        val archive = dir.resolve("builds").createDirectories().resolve(name)
        // Packs only bin, with paths relative to the tool directory, into a gzipped tar in the
        // builds directory the agent was given; waitFor blocks until tar ends.
        ProcessBuilder("tar", "czf", archive.toString(), "-C", tool.toString(), "bin").start().waitFor()
        return archive
    }

    private fun withClient(block: suspend (AgentClient) -> Unit) = runBlocking {
        // use closes the client even when the block throws, and withTimeout turns a hung call into
        // a failure instead of a stuck test.
        withTimeout(60.seconds) { AgentClient.create(Logger.tag("test"), deployer).use { block(it) } }
    }

    private suspend fun AgentClient.installAndWait(request: StartToolInstallRequest): String {
        // The REST call only opens an operation channel; the whole event stream is then read, and
        // only its last event is kept and checked.
        val channelId = assertIs<StartToolOperationSuccess>(agentSystemApi().startToolInstall(request)).channelId
        var last: ToolOperationEvent? = null
        agentSystemWsApi().toolOperationStatus(channelId) { events -> for (event in events) last = event }
        assertIs<ToolOperationEvent.ToolOperationFinished>(last)
        return channelId
    }

    @Test
    fun `connects, closes, and redeploys when the agent goes`() = withClient { client ->
        assertIs<AgentConnectionState.Connected>(client.connectionState.value)
        assertEquals("ok", client.agentSystemApi().status().status.value)
        // Closes the only agent while the client still points at it.
        agents.single().close()
        // the failing request finds the agent gone, a new one is deployed and the request retried
        assertEquals(emptyList(), client.agentSystemApi().listTools().tools)
        // A second agent means the deployer ran again.
        assertEquals(2, agents.size)
        client.close()
        // first suspends until the state flow emits Closed, so the check holds even if the state
        // changes after close returns.
        assertEquals(AgentConnectionState.Closed, client.connectionState.first { it == AgentConnectionState.Closed })
    }

    @Test
    fun `installs, lists, launches and stops a tool`() = withClient { client ->
        toolArchive("demo-1.0.tar.gz")
        val api = client.agentSystemApi()
        // The install's channel id is the handle for the launch, status and stop calls below.
        val channelId = client.installAndWait(StartToolInstallRequest("demo", "1.0"))
        assertEquals(listOf("demo" to "1.0"), api.listTools().tools.map { it.toolId to it.buildNumber })

        assertIs<LaunchToolSuccess>(api.launchTool(LaunchToolRequest(channelId, projectPath = dir.toString())))
        // Statuses arrive in order: Running with the project path, then NotRunning once the stop
        // inside the same block succeeds.
        client.agentSystemWsApi().getToolStatus(channelId) { statuses ->
            assertEquals(ToolStatus.Running(null, listOf(dir.toString())), statuses.receive())
            assertIs<StopToolSuccess>(api.stopTool(StopToolRequest(channelId, force = true)))
            assertEquals(ToolStatus.NotRunning, statuses.receive())
        }
        // After the stop, the single installed tool reports that it is not running.
        assertEquals(false, api.listTools().tools.single().isRunning)
    }

    @Test
    fun `reports tool errors`() = withClient { client ->
        val api = client.agentSystemApi()
        // Build 9 has no archive, so the install fails at once with BuildNotFound instead of
        // opening a channel.
        val notFound = assertIs<StartToolOperationError>(api.startToolInstall(StartToolInstallRequest("demo", "9")))
        assertIs<ToolErrorBuildNotFound>(notFound.cause)
        // An unknown channel id gives ToolNotFound.
        assertIs<ToolErrorToolNotFound>(assertIs<LaunchToolError>(api.launchTool(LaunchToolRequest("nope"))).cause)
        // A missing archive still opens an operation; its failure shows only in the event stream.
        val broken = api.startToolInstallFromArchive(StartToolInstallFromArchiveRequest("demo", dir.resolve("missing.tar.gz").toString()))
        client.agentSystemWsApi().toolOperationStatus(assertIs<StartToolOperationSuccess>(broken).channelId) { events ->
            while (true) if (events.receive() !is ToolOperationEvent.ToolOperationStateUpdate) break
        }
        // The failed install leaves no tool behind.
        assertEquals(emptyList(), api.listTools().tools)
    }

    @Test
    fun `side-installs and updates a tool over the WebSocket and lists projects`() = withClient { client ->
        toolArchive("demo-1.0.tar.gz")
        toolArchive("demo-2.0.tar.gz")
        dir.resolve("projects/alpha").createDirectories()
        val installed = mutableListOf<ToolOperationResponse>()
        client.agentSystemWsApi().sideInstallTool { incoming, outgoing ->
            outgoing.send(SideInstallToolRequest("demo", "1.0"))
            // The loop ends when the server closes the incoming channel, so installed holds every
            // response.
            for (response in incoming) installed += response
        }
        // Every response but the last is a progress update, and the last must be Finished.
        installed.dropLast(1).forEach { assertIs<ToolOperationResponse.ToolOperationStateUpdate>(it) }
        val channelId = assertIs<ToolOperationResponse.ToolOperationFinished>(installed.last()).channelId
        val updated = mutableListOf<ToolOperationResponse>()
        client.agentSystemWsApi().updateTool { incoming, outgoing ->
            outgoing.send(UpdateToolRequest(channelId, "2.0"))
            for (response in incoming) updated += response
        }
        assertEquals("2.0", assertIs<ToolOperationResponse.ToolOperationFinished>(updated.last()).buildNumber)
        // The update replaces build 1.0, leaving one tool at build 2.0.
        assertEquals(listOf("2.0"), client.agentSystemApi().listTools().tools.map { it.buildNumber })
        client.agentSystemWsApi().projects { projects ->
            assertEquals(listOf("alpha"), projects.receive().map { assertIs<Project.IntellijProject>(it).name })
        }
    }

    @Test
    fun `pushes credentials and answers refresh requests`() = withClient { client ->
        val account = JbAccount("id-1", "Jo Doe", "jo", "jo@example.com")
        // expiresAt is in epoch seconds: the callers pass currentTimeMillis / 1000 plus an offset.
        fun credentials(expiresAt: Long) = AgentCredentials(account, JbAuthToken("Bearer t", null, null, expiresAt))
        client.agentAuthnWsApi().credentials { refreshRequests, outgoing ->
            // a token that is about to expire is asked for again
            outgoing.send(credentials(System.currentTimeMillis() / 1000 + 30))
            assertEquals("id-1", refreshRequests.receive().accountId)
            // This answer lasts an hour, 3600 seconds, so no further refresh follows.
            outgoing.send(credentials(System.currentTimeMillis() / 1000 + 3600))
        }
        // The agent keeps what it last received; credentials(0) only builds a value with the same
        // account to compare against.
        assertEquals(credentials(0).account, agents.single().credentials?.account)
    }
}
