package com.jetbrains.app.daemon.agent.handshake

import java.io.BufferedReader
import java.io.Writer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object AgentHandshakeUtils {
    internal val agentHandshakeReadJson = Json {
        isLenient = true
        explicitNulls = false
        prettyPrint = false
        ignoreUnknownKeys = true
    }

    fun BufferedReader.readAgentHandshakeMessage(allowAbort: Boolean = false): AgentHandshakeMessage {
        val line = readLine() ?: handshakeError("Remote end finished connection")

        if (line.startsWith(AGENT_HANDSHAKE_NO_AUTH_MESSAGE)) {
            handshakeError("Unauthorized connection to agent")
        }

        val result = try {
            agentHandshakeReadJson.decodeFromString(AgentHandshakeMessage.serializer(), line)
        } catch (e: SerializationException) {
            throw AgentHandshakeException("Invalid handshake message", e)
        }

        if (result is AgentHandshakeMessage.Abort && !allowAbort) {
            throw AgentHandshakeException("Got unexpected ABORT message from remote side")
        }
        return result
    }

    fun Writer.sendAgentHandshakeMessage(msg: AgentHandshakeMessage) {
        with(Json) {
            val encoded = encodeToString(AgentHandshakeMessage.serializer(), msg)
            write("$encoded\n")
            flush()
        }
    }

    internal suspend fun AgentHandshakeConcurrentConnectionsCapability.askUserIfNeeded(userDecision: suspend (String) -> Boolean): Boolean =
        if (concurrentConnections.isNotEmpty() && !concurrentConnectionsSupport) {
            userDecision(concurrentConnections[0].identity)
        } else {
            true
        }

    internal fun handshakeError(msg: String): Nothing = throw AgentHandshakeException(msg)
}
