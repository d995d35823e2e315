package com.jetbrains.app.daemon.agent.client

import com.jetbrains.app.daemon.agent.client.impl.AgentClientImpl
import com.jetbrains.app.daemon.agent.client.impl.AgentConnectionDetailsElement
import com.jetbrains.app.daemon.agent.client.impl.DefaultAgentTransportFactory
import com.jetbrains.app.daemon.agent.client.impl.DefaultAgentTransportManager
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import io.ktor.client.HttpClient
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.coroutineContext

/**
 * Represents a client for communication with the agent process.
 * Handles connection state, HTTP/WebSocket request execution, and resource release.
 */
interface AgentClient : AutoCloseable {
    companion object {
        suspend fun create(
            logger: Logger,
            deployer: AgentDeployer,
        ): AgentClient {
            val transportFactory = DefaultAgentTransportFactory(logger.tag("TransportFactory"))
            val transportManager = DefaultAgentTransportManager(
                agentLogger = logger.tag("AgentTransportManager"),
                deployer = deployer,
                coroutineScope = GlobalScope,
                transportFactory = transportFactory
            )
            val client = AgentClientImpl(
                logger.tag("AgentClient"),
                transportManager,
            )
            try {
                transportManager.awaitConnectedTransport()
                return client
            } catch (ex: Throwable) {
                client.use { throw ex }
            }
        }

        /**
         * Returns the current agent connection details from the coroutine context.
         * Throws [IllegalStateException] if not set.
         */
        suspend fun getConnectionDetails(): AgentConnectionDetails {
            val value = coroutineContext[AgentConnectionDetailsElement.Key]?.value
            check(value != null) { "Connection details aren't available in current context" }
            return value
        }
    }

    /**
     * Current agent connection state.
     */
    val connectionState: StateFlow<AgentConnectionState>

    /**
     * Executes an HTTP request.
     */
    suspend fun <T> executeRequest(
        block: suspend (HttpClient) -> T,
    ): T

    /**
     * Executes a WebSocket request.
     */
    suspend fun executeWebSocket(
        block: suspend (HttpClient) -> Unit,
    )
}
