/*
 * Runs the client side of an agent handshake over a reader/writer pair. The client sends its hello
 * and reads the server hello, then checks the server version. On a match it confirms the
 * connection; otherwise it asks the server to update itself and may fall back to a redeploy
 * decision. clientPart and clientRedeployProbe are the public entry points and share the hello
 * exchange and the incompatible-server flow. Both turn an AgentHandshakeException into an Abort
 * message plus an error result. Every send must be followed by the read the server expects next,
 * so the order of steps is part of the protocol.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Writer

/**
 * Sends agent hello messages to each other and perform consistency and compatibility check. Also
 * the client asks consent to kill and launch a running agent or to redeploy it in the same
 * connection.
 */
class AgentHandshakeProcedure(
    private val versionProvider: AgentHandshakeVersionProvider,
    private val versionChecker: AgentVersionChecker = AgentVersionChecker.Exact,
) {
    /**
     * Built on first use and reused for the procedure's lifetime; it carries the client's minimal
     * accepted version, not its current version.
     */
    private val updateMessage: AgentHandshakeMessage by lazy {
        AgentHandshakeMessage.UpdateYourself(versionProvider.minimalVersion)
    }

    /**
     * @param reader, @param writer - a socket connection between client and server
     * @param supportsRedeploy - whether redeploy capability is supported
     * @param clientDecisions - client decisions on connection requests
     */
    suspend fun clientPart(
        reader: BufferedReader,
        writer: BufferedWriter,
        clientDecisions: AgentHandshakeClientDecisions,
        supportsRedeploy: Boolean,
    ): AgentHandshakeResult {
        return try {
            clientPartImpl(reader, writer, clientDecisions, supportsRedeploy)
        } catch (e: AgentHandshakeException) {
            // Abort is sent so the server stops waiting for a reply before the error result,
            // carrying the exception message, is returned.
            AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.Abort)
            AgentHandshakeResult.Error(e.message)
        }
    }

    /**
     * Probes server version compatibility; on incompatible versions falls back to the
     * update/redeploy flow and reports its result.
     */
    suspend fun clientRedeployProbe(
        socketInput: BufferedReader,
        socketOutput: BufferedWriter,
        decisions: AgentHandshakeClientDecisions,
        supportsRedeploy: Boolean,
    ): AgentHandshakeProbeResult =
        try {
            clientRedeployProbeImpl(socketInput, socketOutput, decisions, supportsRedeploy)
        } catch (e: AgentHandshakeException) {
            // Same recovery as clientPart, wrapped in Completed so callers see a finished
            // handshake rather than a Compatible probe.
            AgentHandshakeUtils.sendAgentHandshakeMessage(socketOutput, AgentHandshakeMessage.Abort)
            AgentHandshakeProbeResult.Completed(
                AgentHandshakeResult.Error(e.message),
            )
        }

    private suspend fun clientPartImpl(
        reader: BufferedReader,
        writer: Writer,
        decisions: AgentHandshakeClientDecisions,
        supportsRedeploy: Boolean,
    ): AgentHandshakeResult {
        val serverHello = sendClientHelloAndReadServerHello(reader, writer)
        // A false result diverts to the update flow; the result of that flow is returned without
        // any consent prompt or CheckSuccess.
        if (!checkVersion(serverHello.version)) {
            return handleIncompatibleServer(
                reader,
                writer,
                decisions,
                supportsRedeploy,
                serverHello,
            )
        }
        // The server's concurrent-connection capability goes to askUserIfNeeded, which may consult
        // shouldKickUsersAndConnect; the Boolean it returns decides between CheckSuccess and
        // Abort.
        val isConnectionAllowed = AgentHandshakeUtils.askUserIfNeeded(serverHello.capabilities.concurrentConnectionsCapability) {
            decisions.shouldKickUsersAndConnect(it)
        }
        return if (isConnectionAllowed) {
            AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.CheckSuccess)
            // After our CheckSuccess the server sends its own verdict: ClientTooOld carries the
            // server's minimal version for ServerFailure, and any other message is a protocol
            // error.
            val msg = AgentHandshakeUtils.readAgentHandshakeMessage(reader)
            when (msg) {
                is AgentHandshakeMessage.ClientTooOld -> {
                    AgentHandshakeResult.ServerFailure(versionProvider.version, msg.minimalVersion)
                }
                is AgentHandshakeMessage.CheckSuccess -> {
                    AgentHandshakeResult.Success
                }
                else -> {
                    AgentHandshakeUtils.handshakeError("Expected version check reply, got: $msg")
                }
            }
        } else {
            AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.Abort)
            AgentHandshakeResult.UserCancelled
        }
    }

    private suspend fun clientRedeployProbeImpl(
        reader: BufferedReader,
        writer: Writer,
        decisions: AgentHandshakeClientDecisions,
        supportsRedeploy: Boolean,
    ): AgentHandshakeProbeResult {
        val serverHello = sendClientHelloAndReadServerHello(reader, writer)
        // A compatible server ends the probe right after the hellos, so no CheckSuccess or Abort
        // is sent on this path.
        if (checkVersion(serverHello.version)) {
            return AgentHandshakeProbeResult.Compatible(versionProvider.version, serverHello.version)
        }
        val result = handleIncompatibleServer(
            reader,
            writer,
            decisions,
            supportsRedeploy,
            serverHello,
        )
        return AgentHandshakeProbeResult.Completed(result)
    }

    private fun sendClientHelloAndReadServerHello(reader: BufferedReader, writer: Writer): AgentHandshakeMessage.ServerHello {
        // The hello always advertises a default-constructed capabilities object alongside the
        // current client version.
        val clientHello = AgentHandshakeMessage.ClientHello(versionProvider.version, AgentHandshakeClientCapabilities())
        AgentHandshakeUtils.sendAgentHandshakeMessage(writer, clientHello)
        val msg = AgentHandshakeUtils.readAgentHandshakeMessage(reader)
        val serverHello = msg as? AgentHandshakeMessage.ServerHello
        // handshakeError never returns normally, which is what lets serverHello be used as a
        // non-null ServerHello below.
        if (serverHello == null) {
            AgentHandshakeUtils.handshakeError("Expected api version message, got: $msg")
        }
        return serverHello
    }

    private suspend fun handleIncompatibleServer(
        reader: BufferedReader,
        writer: Writer,
        decisions: AgentHandshakeClientDecisions,
        supportsRedeploy: Boolean,
        serverHello: AgentHandshakeMessage.ServerHello,
    ): AgentHandshakeResult {
        // The server must answer UpdateYourself with either UpdateDeny or WillUpdate; any other
        // reply is a protocol error.
        AgentHandshakeUtils.sendAgentHandshakeMessage(writer, updateMessage)
        return when (val msg = AgentHandshakeUtils.readAgentHandshakeMessage(reader)) {
            AgentHandshakeMessage.UpdateDeny -> {
                // When the server refuses, redeploy support decides the path. With consent, Quit
                // asks the agent to exit and ClientFailure is flagged true. Without consent, Abort
                // yields UserCancelled. Without support, Abort yields ClientFailure flagged false.
                if (supportsRedeploy) {
                    val isConnectionAllowed = AgentHandshakeUtils.askUserIfNeeded(serverHello.capabilities.concurrentConnectionsCapability) {
                        decisions.shouldCloseAgentAndRedeploy(it)
                    }
                    if (isConnectionAllowed) {
                        AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.Quit)
                        AgentHandshakeResult.ClientFailure(versionProvider.version, serverHello.version, true)
                    } else {
                        AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.Abort)
                        AgentHandshakeResult.UserCancelled
                    }
                } else {
                    AgentHandshakeUtils.sendAgentHandshakeMessage(writer, AgentHandshakeMessage.Abort)
                    AgentHandshakeResult.ClientFailure(versionProvider.version, serverHello.version, false)
                }
            }
            // No reply is sent here; the server is left to update itself.
            AgentHandshakeMessage.WillUpdate -> AgentHandshakeResult.ServerWillUpdate
            else -> AgentHandshakeUtils.handshakeError("Expected version check reply, got: $msg")
        }
    }

    private fun checkVersion(remoteNetworkApiVersion: AgentHandshakeVersionNumber): Boolean =
        when {
            // Only when both sides report version number 0 does versionChecker decide. Otherwise
            // the remote version must be at least the local minimal version: with minimal 3,
            // remote 4 passes and remote 2 fails. A local 0 with a remote 5 uses this comparison
            // too.
            remoteNetworkApiVersion.number == 0 && versionProvider.version.number == 0 ->
                versionChecker.isCompatible(versionProvider.version, remoteNetworkApiVersion)
            else ->
                remoteNetworkApiVersion >= versionProvider.minimalVersion
        }
}
