/*
 * Runs caller blocks on the agent's HTTP client and retries after connection failures. Each method
 * waits for a connected transport from the shared manager. It then runs the block in a context
 * carrying that transport's connection details. On a retryable failure it asks the manager to
 * check the agent before looping again. Connection state and closing are both delegated to the
 * manager.
 */
package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.client.AgentConnectionState
import com.jetbrains.app.daemon.endpoints.runtime.client.isRetryableWebSocketFailure
import com.jetbrains.app.daemon.shared.isConnectionError
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.warn

import io.ktor.client.HttpClient

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

internal class AgentClientImpl(
    private val agentLogger: Logger,
    private val transportManager: AgentTransportManager,
) : AgentClient {
    override val connectionState: StateFlow<AgentConnectionState> = transportManager.state

    override suspend fun <T> executeRequest(block: suspend (HttpClient) -> T): T {
        var retries = 0
        while (true) {
            val agent = transportManager.awaitConnectedTransport()

            try {
                // Each attempt reads the transport again, so a retry picks up whatever transport
                // the manager reports after checkResponding.
                return withContext(AgentConnectionDetailsElement(agent.connectionDetails)) {
                    block(agent.apiHttpClient)
                }
            } catch (t: Throwable) {
                // Rethrows cancellation of the calling coroutine instead of treating it as a
                // failure to retry.
                currentCoroutineContext().ensureActive()

                if (t.isConnectionError()) {
                    retries++
                    debug(agentLogger, "Agent request failed, retry=$retries", t)
                    // Counting starts at one, so the eleventh connection error is rethrown, which
                    // allows ten retries beyond the first attempt.
                    if (retries > AgentClientConsts.MAX_REQUEST_RETRIES) {
                        throw t
                    }

                    transportManager.checkResponding()
                } else {
                    // Errors that are not connection errors propagate on the first attempt.
                    throw t
                }
            }
        }
    }

    override suspend fun executeWebSocket(block: suspend (HttpClient) -> Unit) {
        var retries = 0
        while (true) {
            val agent = transportManager.awaitConnectedTransport()
            try {
                return withContext(AgentConnectionDetailsElement(agent.connectionDetails)) {
                    block(agent.apiHttpClient)
                }
            } catch (t: Throwable) {
                currentCoroutineContext().ensureActive()

                // Retryable WebSocket failures are retried without limit; repeated failures only log a warning.
                if (t.isRetryableWebSocketFailure()) {
                    retries++
                    debug(agentLogger, "Agent WebSocket request failed, retry=$retries", t)
                    // Equality makes the warning fire only once, on the tenth failure, and the
                    // loop keeps going.
                    if (retries == AgentClientConsts.MAX_REQUEST_RETRIES) {
                        warn(agentLogger, "Multiple retries for WebSocket request failed. Retry=$retries", t)
                    }
                    transportManager.checkResponding()
                } else {
                    throw t
                }
            }
        }
    }

    /**
     * Closing is left to the manager, since this class holds no other resources.
     */
    override fun close() {
        transportManager.close()
    }
}
