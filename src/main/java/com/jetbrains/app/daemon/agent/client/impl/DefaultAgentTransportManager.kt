/*
 * Keeps one connection state for an agent and maintains it in the background. A job started at
 * construction collects the state flow and hands each new state to MaintainAgentConnection,
 * cancelling the work for the previous state. deployTransport deploys the agent and probes its
 * status, which moves the state from Disconnected to Connected. checkResponding probes a connected
 * agent and falls back to Disconnected when it stops answering. Both transitions run under
 * stateMutex, and close cancels the job, whose completion sets the final Closed state.
 */
package com.jetbrains.app.daemon.agent.client.impl

import com.jetbrains.app.daemon.agent.client.AgentConnectionDetails
import com.jetbrains.app.daemon.agent.client.AgentConnectionState
import com.jetbrains.app.daemon.agent.client.AgentDeployer
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.daemon.shared.isConnectionError
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import io.ktor.client.HttpClient
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultAgentTransportManager(
    internal val agentLogger: Logger,
    private val deployer: AgentDeployer,
    coroutineScope: CoroutineScope,
    private val transportFactory: AgentTransportFactory,
) : AgentTransportManager {
    /**
     * Serializes probe-then-transition in checkAfterLaunchResponding and checkResponding, so a
     * status check cannot interleave with another state change.
     */
    private val stateMutex = Mutex()
    private val _state = MutableStateFlow<AgentConnectionState>(AgentConnectionState.Disconnected)
    override val state: StateFlow<AgentConnectionState> = _state

    /**
     * collectLatest cancels the running MaintainAgentConnection block whenever the state changes,
     * so it only ever acts on the current state.
     */
    private val reconnectionJob: Job = coroutineScope.launch(CoroutineName("Reconnection Job")) {
        _state.collectLatest(MaintainAgentConnection(this@DefaultAgentTransportManager))
    }.also {
        // Runs on cancellation or failure alike, so Closed is always the last state published.
        it.invokeOnCompletion {
            _state.value = AgentConnectionState.Closed
        }
    }

    override suspend fun awaitConnectedTransport(): AgentConnectionState.Connected {
        // Suspends until EmitConnectedStates yields a Connected state and returns the first one.
        return flow(EmitConnectedStates(_state)).first()
    }

    override fun close() {
        reconnectionJob.cancel()
    }

    // Minimum delay up to attempt 10, then rising linearly to the maximum at attempt 50
    internal fun launchRetryDelay(attempt: Int): Duration = when {
        // Attempt numbers start at 1; zero or negative values are rejected.
        attempt <= 0 -> throw IllegalArgumentException("Unexpected attempt number $attempt")
        attempt <= AgentClientConsts.MIN_LAUNCH_RETRY_DELAY_ATTEMPTS -> AgentClientConsts.minLaunchRetryDelay
        attempt < AgentClientConsts.MAX_LAUNCH_RETRY_DELAY_ATTEMPTS -> {
            val delta = AgentClientConsts.maxLaunchRetryDelay - AgentClientConsts.minLaunchRetryDelay
            // Per the comment above, 40 is the number of attempts between 10 and 50; attempt 30
            // gives (30 - 10) / 40 = 0.5, a delay halfway between minimum and maximum.
            val deltaAmount = (attempt - AgentClientConsts.MIN_LAUNCH_RETRY_DELAY_ATTEMPTS) / 40.0
            AgentClientConsts.minLaunchRetryDelay + delta * deltaAmount
        }
        else -> AgentClientConsts.maxLaunchRetryDelay
    }

    internal suspend fun deployTransport() {
        val connectionDetails = deployer.deployAgent()
        checkAfterLaunchResponding(connectionDetails)
    }

    private suspend fun checkAfterLaunchResponding(connectionDetails: AgentConnectionDetails) {
        stateMutex.withLock {
            // Deployment is only valid from Disconnected; check throws IllegalStateException
            // otherwise.
            check(_state.value == AgentConnectionState.Disconnected)
            val apiHttpClient = transportFactory.createHttpClient(connectionDetails)
            val agentStatus = checkAgentStatusInternal(apiHttpClient)
            // A null status means the probe failed, so the new client is closed and the state
            // stays Disconnected.
            if (agentStatus == null) {
                agentLogger.warn("Agent does not respond after successful launcher execution")
                apiHttpClient.close()
                return
            }
            val newState = AgentConnectionState.Connected(apiHttpClient, connectionDetails)
            agentLogger.info("Agent state Disconnected -> Connected")
            _state.value = newState
        }
    }

    override suspend fun checkResponding() {
        stateMutex.withLock {
            val previousState = _state.value
            // Probing is a no-op unless currently Connected.
            if (previousState !is AgentConnectionState.Connected) {
                return
            }
            val agentStatus = checkAgentStatusInternal(previousState.apiHttpClient)
            if (agentStatus == null) {
                agentLogger.info("Agent state Connected -> Disconnected")
                previousState.apiHttpClient.close()
                // compareAndSet leaves the state alone if it changed meanwhile, such as to Closed
                // from the job's completion handler, which does not take the mutex.
                _state.compareAndSet(previousState, AgentConnectionState.Disconnected)
            }
        }
    }

    private suspend fun checkAgentStatusInternal(apiHttpClient: HttpClient): StatusResponse? {
        return try {
            apiHttpClient.status(agentLogger)
        } catch (t: Throwable) {
            // Rethrows if this coroutine was cancelled, so cancellation is not logged and
            // swallowed as a failed probe.
            currentCoroutineContext().ensureActive()
            // Connection errors are expected while the agent is down and are logged only at debug
            // level.
            if (t.isConnectionError()) {
                agentLogger.debug("Agent transport failed /status", t)
            } else {
                agentLogger.error("Agent transport failed /status", t)
            }
            null
        }
    }
}
