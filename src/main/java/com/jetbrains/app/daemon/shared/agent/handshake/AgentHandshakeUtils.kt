/*
 * Reads and writes handshake messages as one JSON object per line, and turns end of stream, the
 * missing-authorization line, bad JSON and unallowed aborts into AgentHandshakeException. Each
 * sent message ends with a newline and is flushed, so the peer's readLine returns it at once.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

import java.io.BufferedReader
import java.io.Writer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object AgentHandshakeUtils {
    /**
     * Lenient and ignoring unknown keys, so extra fields from the peer don't fail decoding.
     */
    internal val agentHandshakeReadJson = Json {
        isLenient = true
        explicitNulls = false
        prettyPrint = false
        ignoreUnknownKeys = true
    }

    fun readAgentHandshakeMessage(reader: BufferedReader, allowAbort: Boolean = false): AgentHandshakeMessage {
        val line = reader.readLine() ?: handshakeError("Remote end finished connection")

        // Checked before decoding, because this prefix line is not JSON.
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

    fun sendAgentHandshakeMessage(writer: Writer, msg: AgentHandshakeMessage) {
        val encoded = Json.encodeToString(AgentHandshakeMessage.serializer(), msg)
        writer.write("$encoded\n")
        writer.flush()
    }

    /**
     * Asks only when other connections exist and aren't supported, passing the first one's
     * identity; otherwise returns true.
     */
    internal suspend fun askUserIfNeeded(capability: AgentHandshakeConcurrentConnectionsCapability, userDecision: suspend (String) -> Boolean): Boolean =
        if (capability.concurrentConnections.isNotEmpty() && !capability.concurrentConnectionsSupport) {
            userDecision(capability.concurrentConnections[0].identity)
        } else {
            true
        }

    /**
     * Returning Nothing lets this sit right of the elvis operator.
     */
    internal fun handshakeError(msg: String): Nothing = throw AgentHandshakeException(msg)
}

/**
 * Message prefix signalling that the authorization is missing
 */
const val AGENT_HANDSHAKE_NO_AUTH_MESSAGE = "NAUTH"
