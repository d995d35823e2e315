/*
 * Runs the client side of the agent handshake against a StandInAgent started fresh for each test.
 * Every connection first writes the token bytes, then hands the socket's reader and writer to
 * AgentHandshakeProcedure, either as the redeploy probe or as the full clientPart. The decisions
 * object answers every user question with one fixed Boolean. The whole exchange is bounded by a 10
 * s timeout.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

import java.net.Socket
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.agent.StandInAgent
import standin.agent.StandInAgentConfig
import kotlin.time.Duration.Companion.seconds

/** The handshake on the agent's RPC port, as the daemon's version probe runs it, against the stand-in agent. */
class AgentHandshakeProcedureTest {
    @TempDir
    lateinit var dir: Path
    /**
     * stop reads this after every test, so each test must call startAgent before anything else.
     */
    private lateinit var agent: StandInAgent

    private fun startAgent(version: AgentHandshakeVersionNumber) {
        // The string "token" matches what connect sends by default, so a connection sending
        // another string is refused.
        agent = StandInAgent(StandInAgentConfig(0, 0, "token", dir, version)).start()
    }

    @AfterEach
    fun stop() = agent.close()

    /**
     * With accept true, both questions get a yes: kicking the connected users and closing the
     * agent for a redeploy.
     */
    private fun decisions(accept: Boolean) = object : AgentHandshakeClientDecisions {
        override suspend fun shouldKickUsersAndConnect(identity: String) = accept
        override suspend fun shouldCloseAgentAndRedeploy(identity: String?) = accept
    }

    /**
     * The token is written raw, with no terminator, before any handshake bytes. use closes the
     * socket once block returns, so the result must be complete by then.
     */
    private fun <T> connect(token: String = "token", block: suspend (Socket) -> T): T = runBlocking {
        withTimeout(10.seconds) {
            Socket("127.0.0.1", agent.rpcPort).use { socket ->
                socket.getOutputStream().write(token.toByteArray())
                block(socket)
            }
        }
    }

    /**
     * The same version is given both as this client's version and as its minimal one.
     */
    private fun probe(version: AgentHandshakeVersionNumber, token: String = "token") = connect(token) { socket ->
        AgentHandshakeProcedure(AgentHandshakeVersionProvider(version, version))
            .clientRedeployProbe(socket.getInputStream().bufferedReader(), socket.getOutputStream().bufferedWriter(), decisions(true), true)
    }

    /**
     * then runs after clientPart has returned but while this connection is still open, so
     * handshakes inside it find a client already connected.
     */
    private fun fullHandshake(version: AgentHandshakeVersionNumber, minimal: AgentHandshakeVersionNumber, accept: Boolean, then: suspend () -> Unit = {}) = connect { socket ->
        val result = AgentHandshakeProcedure(AgentHandshakeVersionProvider(version, minimal))
            .clientPart(socket.getInputStream().bufferedReader(), socket.getOutputStream().bufferedWriter(), decisions(accept), true)
        then()
        result
    }

    @Test
    fun `the probe finds the same version compatible and asks another to quit for a redeploy`() {
        startAgent(AgentHandshakeVersionNumber(0, "", "3.7.0.1"))
        // An identical version string ends the probe as Compatible.
        assertIs<AgentHandshakeProbeResult.Compatible>(probe(AgentHandshakeVersionNumber(0, "", "3.7.0.1")))
        // A version differing only in its last number completes as a ClientFailure marked for
        // redeploy. Because the decisions agree, the agent then stops within 5 s.
        val result = assertIs<AgentHandshakeProbeResult.Completed>(probe(AgentHandshakeVersionNumber(0, "", "3.7.0.2"))).result
        assertTrue(assertIs<AgentHandshakeResult.ClientFailure>(result).redeploy)
        runBlocking { withTimeout(5.seconds) { agent.awaitStopped() } }
    }

    @Test
    fun `a client older than the agent is refused`() {
        startAgent(AgentHandshakeVersionNumber(2, "", null))
        // The agent is at 2, and this client is at 1 with a minimal version of 1. The
        // ServerFailure carries 2 as its minimal version.
        val result = fullHandshake(AgentHandshakeVersionNumber(1, "", null), AgentHandshakeVersionNumber(1, "", null), accept = true)
        assertEquals(AgentHandshakeVersionNumber(2, "", null), assertIs<AgentHandshakeResult.ServerFailure>(result).minimalVersion)
    }

    @Test
    fun `a second client connects only with the user's consent`() {
        val version = AgentHandshakeVersionNumber(0, "", "3.7.0.1")
        startAgent(version)
        // The first connection stays open while the two handshakes below try to join.
        val second = fullHandshake(version, version, accept = true) {
            // while the first client stays connected
            assertEquals(AgentHandshakeResult.UserCancelled, fullHandshake(version, version, accept = false))
            assertEquals(AgentHandshakeResult.Success, fullHandshake(version, version, accept = true))
        }
        assertEquals(AgentHandshakeResult.Success, second)
    }

    @Test
    fun `a wrong token is unauthorized`() {
        startAgent(AgentHandshakeVersionNumber(0, "", "3.7.0.1"))
        // "nekot" differs from the agent's token. The probe completes with an Error carrying the
        // message text.
        val result = assertIs<AgentHandshakeProbeResult.Completed>(probe(AgentHandshakeVersionNumber(0, "", "3.7.0.1"), token = "nekot")).result
        assertEquals("Unauthorized connection to agent", assertIs<AgentHandshakeResult.Error>(result).errorMessage)
    }
}
