/*
 * Asks for an update check when a bundled daemon's seventh connection attempt ends without
 * success. Each such attempt launches a coroutine that works under a mutex: it reads the JSON
 * state file and adds one to the trigger count. It then calls the checker only if the saved delay
 * has passed since the previous check. A successful check stores the delay the response returns
 * and clears the count. An HttpException doubles the delay instead.
 */
package com.jetbrains.app.daemon.client.updates

import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonConnectionResult.Failure
import com.jetbrains.app.daemon.client.DaemonConnectionResult.NonZeroExitCode
import com.jetbrains.app.daemon.client.DaemonConnectionResult.Success
import com.jetbrains.app.daemon.client.DaemonConnectionResult.Unresponsive
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.updates.SharedUpdateCheckState
import com.jetbrains.app.daemon.shared.updates.daemonUpdateHost
import com.jetbrains.app.daemon.shared.updates.defaultUpdateCheckDelay
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.app.network.HttpException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Duration
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Event reporter for IDE-specific daemon client tracking.
 * Sends requests for updates check with client trigger information.
 */
public class DaemonClientUpdateCheckReporter(
    private val cs: CoroutineScope,
    private val checker: DaemonClientUpdateChecker,
    private val stateFilePath: Path = DaemonPaths.dataDirectory.resolve("client-updates-state.json"),
    private val checkContext: CoroutineContext = Dispatchers.IO,
) : DaemonEventReporter {
    /**
     * Serializes checks so that read, increment and save of the state file from overlapping
     * launches in this instance do not lose trigger counts.
     */
    private val checkMutex = Mutex()
    /**
     * Unknown keys in the state file are ignored rather than failing the decode, which would
     * otherwise make the reporter fall back to the default state.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun reportConnectionAttempt(
        iteration: Int,
        iterationId: Uuid,
        attempt: Int,
        source: LaunchSource,
        subAttempt: Int,
        beforeAttemptDuration: Duration,
        attemptDuration: Duration,
        elapsedSinceIterationStart: Duration,
        result: DaemonConnectionResult,
    ) {
        // We only track bundled daemon attempts.
        if (source != LaunchSource.BUNDLED) return
        // Only attempt number 7 is accounted.
        if (attempt != 7) return

        // Unresponsive and NonZeroExitCode both go through the check; only NonZeroExitCode carries
        // an exit code.
        when (result) {
            is NonZeroExitCode -> scheduleCheck("launch_failure", result.launchResult.exitCode.value)
            is Unresponsive -> scheduleCheck("daemon_unresponsive_after_launch", exitCode = null)
            is Failure -> scheduleCheck("launch_failure", exitCode = null)
            is Success -> {} // Not interesting
        }
    }

    /**
     * Triggers a request for updates check, handling all errors gracefully.
     */
    private fun scheduleCheck(reason: String, exitCode: Int?) {
        // Runs in the background so that the connection loop calling this reporter never waits for
        // file or network work.
        cs.launch(checkContext) {
            try {
                checkForUpdates(reason, exitCode)
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, so cancellation propagates instead of
                // being logged as a failed request.
                currentCoroutineContext().ensureActive()
                Logger.warn("Failed to request updates ($reason): ${e.javaClass.canonicalName}:${e.message}")
            }
        }
    }

    private suspend fun checkForUpdates(reason: String, exitCode: Int?) {
        checkMutex.withLock {
            // Snapshot builds skip the check against the default update host.
            if (daemonUpdateHost == "https://updates-check.example" && checker.isApplicationSnapshot) {
                Logger.info("Updates check is disabled")
                return
            }

            val now = System.currentTimeMillis()
            // A missing, unreadable or rejected file yields the default state.
            val state = readState() ?: defaultState()
            val newState = state.copy(triggerCount = state.triggerCount + 1)
            // The incremented count is saved before any network call, so it survives even if the
            // check throws something other than HttpException.
            saveState(newState)
            // For example, previousCheckTimeMs 1_000_000 and delay 60 make the check due from
            // 1_060_000 ms; at now = 1_030_000 it is skipped with 30s remaining.
            if (newState.previousCheckTimeMs + newState.checkDelaySeconds * 1000 <= now) {
                try {
                    // The count passed includes the current trigger.
                    val response = checker.checkForUpdates(reason, newState.triggerCount, exitCode)
                    // Resets triggerCount to zero and takes the server-supplied delay, restarting
                    // the wait from now.
                    saveState(
                        SharedUpdateCheckState(
                            System.currentTimeMillis(),
                            response.checkDelay,
                            triggerCount = 0
                        )
                    )
                    Logger.info("Updates check completed successfully")
                } catch (e: HttpException) {
                    // Network errors double the update check delay; the check is retried later.
                    saveState(
                        newState.copy(
                            previousCheckTimeMs = System.currentTimeMillis(),
                            checkDelaySeconds = newState.checkDelaySeconds * 2
                        )
                    )
                    // For example, a 60 s delay becomes 120 s, with the clock restarted at the
                    // failure time.
                    Logger.warn("Updates check failed, doubling check delay: ${e.javaClass.canonicalName} - ${e.message}")
                }
            } else {
                val secondsUntilDue = (newState.previousCheckTimeMs + newState.checkDelaySeconds * 1000 - now) / 1000
                Logger.info("Updates check skipped: next check not due for ${secondsUntilDue}s")
            }
        }
    }

    private fun defaultState(): SharedUpdateCheckState {
        // With this negative start time the due test passes for an ordinary delay, so the first
        // trigger performs a check.
        return SharedUpdateCheckState(-4611686018427387904L, defaultUpdateCheckDelay.inWholeSeconds, 0)
    }

    /**
     * Rejects state whose previous check lies after the current time or whose delay is not
     * positive. Either would otherwise block checks or make every trigger due.
     */
    private fun readState(): SharedUpdateCheckState? = try {
        json.decodeFromString<SharedUpdateCheckState>(stateFilePath.readText()).let { state ->
            if (state.previousCheckTimeMs > System.currentTimeMillis()) {
                // State from the future; ignore
                null
            } else if (state.checkDelaySeconds <= 0) {
                // Invalid/degraded state
                null
            } else {
                state
            }
        }
    } catch (e: Exception) {
        null
    }

    private fun saveState(state: SharedUpdateCheckState) {
        try {
            // Creates the data directory on first use. Failures are logged and not thrown, so a
            // failed write never stops the check itself.
            Files.createDirectories(stateFilePath.parent)
            stateFilePath.writeText(json.encodeToString<SharedUpdateCheckState>(state))
        } catch (e: Exception) {
            Logger.warn("Failed to save client updates state", e)
        }
    }
}
