package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Runs [command] on the remote host of the connection [connectionHandle]. */
@Serializable
data class ExecuteCommandRequest(
    @SerialName("connectionHandle")
    val connectionHandle: String,
    @SerialName("command")
    val command: List<String>,
    @SerialName("redirectStderrToStdout")
    val redirectStderrToStdout: Boolean = false,
    @SerialName("allocateDynamicProxy")
    val allocateDynamicProxy: Boolean = false,
    @SerialName("allocatePty")
    val allocatePty: Boolean = false,
    /** The local ports the SOCKS proxy may take; null for the default range. */
    @SerialName("dynamicForwardingPortRange")
    val dynamicForwardingPortRange: PortRange? = null,
) {
    class Builder {
        lateinit var connectionHandle: String
        lateinit var command: List<String>
        var redirectStderrToStdout: Boolean = false
        var allocateDynamicProxy: Boolean = false
        var allocatePty: Boolean = false
        var dynamicForwardingPortRange: PortRange? = null

        internal fun build(): ExecuteCommandRequest = ExecuteCommandRequest(
            connectionHandle, command, redirectStderrToStdout, allocateDynamicProxy, allocatePty, dynamicForwardingPortRange,
        )
    }
}

fun ExecuteCommandRequest(block: ExecuteCommandRequest.Builder.() -> Unit): ExecuteCommandRequest =
    ExecuteCommandRequest.Builder().apply(block).build()

/**
 * The running command: its stdin and stdout go through the Unix socket [stdinStdoutSocketPath] (a half close ends
 * the input), its stderr comes through [stderrSocketPath]; its errors and exit code come as process events.
 */
@Serializable
data class ExecuteCommandResponse(
    @SerialName("processId")
    val processId: String,
    @SerialName("stdinStdoutSocketPath")
    val stdinStdoutSocketPath: String,
    @SerialName("stderrSocketPath")
    val stderrSocketPath: String,
    @SerialName("dynamicProxyPort")
    val dynamicProxyPort: Int? = null,
) {
    class Builder {
        lateinit var processId: String
        lateinit var stdinStdoutSocketPath: String
        lateinit var stderrSocketPath: String
        var dynamicProxyPort: Int? = null

        internal fun build(): ExecuteCommandResponse =
            ExecuteCommandResponse(processId, stdinStdoutSocketPath, stderrSocketPath, dynamicProxyPort)
    }
}

fun ExecuteCommandResponse(block: ExecuteCommandResponse.Builder.() -> Unit): ExecuteCommandResponse =
    ExecuteCommandResponse.Builder().apply(block).build()
