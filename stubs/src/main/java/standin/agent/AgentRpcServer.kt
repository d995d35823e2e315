/*
 * Part of the stand-in agent (see StandInAgent.kt): the server side of the handshake on the RPC
 * port. A client first writes the raw auth token, then one JSON message per line. A wrong token is
 * answered with NAUTH. The agent never updates itself: `update_yourself` is denied, and `quit`
 * stops the agent so the client can redeploy. One client at a time: a client that passes the check
 * while another is connected takes its place, and the other connection is closed.
 */
package standin.agent

import com.jetbrains.app.daemon.shared.agent.handshake.AGENT_HANDSHAKE_NO_AUTH_MESSAGE
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeConcurrentConnection
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeConcurrentConnectionsCapability
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeMessage
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeServerCapabilities
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeUtils
import com.jetbrains.app.daemon.shared.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.app.daemon.shared.agent.handshake.AgentVersionChecker
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

internal class AgentRpcServer(
    private val config: StandInAgentConfig,
    private val log: (String) -> Unit,
    private val quit: () -> Unit,
) : AutoCloseable {
    private val serverSocket = ServerSocket(config.rpcPort, 50, InetAddress.getByName(StandInAgent.LOCALHOST))
    /** Connections that passed the check, by the identity shown to other clients. */
    private val connected = ConcurrentHashMap<String, Socket>()
    val port: Int get() = serverSocket.localPort

    fun start() {
        Thread({
            while (!serverSocket.isClosed) {
                val socket = runCatching { serverSocket.accept() }.getOrNull() ?: break
                Thread({ socket.use { serve(it) } }, "agent-rpc-client").apply { isDaemon = true }.start()
            }
        }, "agent-rpc").apply { isDaemon = true }.start()
    }

    private fun serve(socket: Socket) {
        val identity = "${socket.inetAddress.hostAddress}:${socket.port}"
        val writer = socket.getOutputStream().bufferedWriter()
        val token = socket.getInputStream().readNBytes(config.token.toByteArray().size).decodeToString()
        val reader = socket.getInputStream().bufferedReader()
        if (token != config.token) {
            log("RPC $identity: wrong token")
            // the client's first message is read, so that it gets the answer before the socket closes
            reader.readLine()
            writer.write("$AGENT_HANDSHAKE_NO_AUTH_MESSAGE\n")
            writer.flush()
            return
        }
        var clientVersion: AgentHandshakeVersionNumber? = null
        try {
            while (true) {
                val message = AgentHandshakeUtils.readAgentHandshakeMessage(reader, allowAbort = true)
                log("RPC $identity: $message")
                val reply = when (message) {
                    is AgentHandshakeMessage.ClientHello -> {
                        clientVersion = message.version
                        val others = connected.keys.map { AgentHandshakeConcurrentConnection(it) }
                        AgentHandshakeMessage.ServerHello(
                            config.version,
                            AgentHandshakeServerCapabilities(AgentHandshakeConcurrentConnectionsCapability(others, false)),
                        )
                    }
                    AgentHandshakeMessage.CheckSuccess -> if (isCompatible(clientVersion ?: return)) {
                        connected.values.forEach { runCatching { it.close() } }
                        connected.clear()
                        connected[identity] = socket
                        AgentHandshakeMessage.CheckSuccess
                    } else {
                        AgentHandshakeMessage.ClientTooOld(config.version)
                    }
                    is AgentHandshakeMessage.UpdateYourself -> AgentHandshakeMessage.UpdateDeny
                    AgentHandshakeMessage.Quit -> {
                        quit()
                        return
                    }
                    else -> return
                }
                AgentHandshakeUtils.sendAgentHandshakeMessage(writer, reply)
            }
        } catch (e: Exception) {
            log("RPC $identity: ${e.message}")
        } finally {
            connected.remove(identity, socket)
        }
    }

    // The same rule the client applies: exact agent versions when both numbers are 0, else the
    // client's number must reach this agent's.
    private fun isCompatible(client: AgentHandshakeVersionNumber): Boolean =
        if (client.number == 0 && config.version.number == 0) AgentVersionChecker.Exact.isCompatible(config.version, client)
        else client >= config.version

    override fun close() {
        serverSocket.close()
        connected.values.forEach { runCatching { it.close() } }
    }
}
