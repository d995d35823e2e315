/*
 * Wire models of the connect and disconnect calls, serialized with kotlinx.serialization under the
 * JSON names given by SerialName. Each class has a Builder and a top-level function of the same
 * name, so a caller can write ConnectRequest { host = ... } and set only the fields it needs. The
 * builder's defaults match those of the constructor.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Registers a connection to [host]; nothing runs until a command is executed on it. */
@Serializable
data class ConnectRequest(
    @SerialName("host")
    val host: String,
    @SerialName("userName")
    val userName: String? = null,
    @SerialName("port")
    val port: Int? = null,
    @SerialName("privateKeyPaths")
    val privateKeyPaths: List<String>? = null,
    @SerialName("sshConfigPath")
    val sshConfigPath: String? = null,
    @SerialName("shouldUseSystemConfiguration")
    val shouldUseSystemConfiguration: Boolean = true,
    @SerialName("shouldUseSystemSshAgent")
    val shouldUseSystemSshAgent: Boolean = true,
    @SerialName("shouldAskForPassword")
    val shouldAskForPassword: Boolean = true,
    @SerialName("sshExecutablePath")
    val sshExecutablePath: String? = null,
    @SerialName("connectionTimeoutMillis")
    val connectionTimeoutMillis: Long? = null,
) {
    /**
     * host is lateinit, so build throws UninitializedPropertyAccessException when the block leaves
     * it unset; every other field may be skipped.
     */
    class Builder {
        lateinit var host: String
        var userName: String? = null
        var port: Int? = null
        var privateKeyPaths: List<String>? = null
        var sshConfigPath: String? = null
        var shouldUseSystemConfiguration: Boolean = true
        var shouldUseSystemSshAgent: Boolean = true
        var shouldAskForPassword: Boolean = true
        var sshExecutablePath: String? = null
        var connectionTimeoutMillis: Long? = null

        /**
         * Arguments are passed by position, so this order must follow the constructor's parameter
         * order; a new field needs adding in both places.
         */
        internal fun build(): ConnectRequest = ConnectRequest(
            host, userName, port, privateKeyPaths, sshConfigPath, shouldUseSystemConfiguration,
            shouldUseSystemSshAgent, shouldAskForPassword, sshExecutablePath, connectionTimeoutMillis,
        )
    }
}

/**
 * The builder is applied and built at once; build is internal, so this function is the way other
 * modules get a built instance.
 */
fun ConnectRequest(block: ConnectRequest.Builder.() -> Unit): ConnectRequest = ConnectRequest.Builder().apply(block).build()

/** The handle later calls and the events WebSocket name the connection by. */
@Serializable
data class ConnectResponse(
    @SerialName("connectionHandle")
    val connectionHandle: String,
) {
    class Builder {
        lateinit var connectionHandle: String

        /**
         * Throws if the block did not set connectionHandle.
         */
        internal fun build(): ConnectResponse = ConnectResponse(connectionHandle)
    }
}

fun ConnectResponse(block: ConnectResponse.Builder.() -> Unit): ConnectResponse = ConnectResponse.Builder().apply(block).build()

/**
 * Carries only the handle that ConnectResponse returned for the connection.
 */
@Serializable
data class DisconnectRequest(
    @SerialName("connectionHandle")
    val connectionHandle: String,
) {
    class Builder {
        lateinit var connectionHandle: String

        /**
         * Throws if the block did not set connectionHandle.
         */
        internal fun build(): DisconnectRequest = DisconnectRequest(connectionHandle)
    }
}

fun DisconnectRequest(block: DisconnectRequest.Builder.() -> Unit): DisconnectRequest = DisconnectRequest.Builder().apply(block).build()
