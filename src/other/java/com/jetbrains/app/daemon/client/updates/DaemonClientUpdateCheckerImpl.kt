/*
 * Turns repeated daemon launch failures into throttled update-check requests. The reporter
 * callbacks act only for the bundled launch source on exactly the seventh consecutive attempt, and
 * scheduleCheck then runs checkForUpdates on the IO dispatcher inside the supplied scope.
 * checkForUpdates holds a mutex while it reads the JSON state file, increments and saves the
 * trigger count, and calls the checker only once the saved delay has passed since the previous
 * check. A successful check stores the response's delay and resets the count, while an HTTP
 * failure doubles the delay.
 */
package com.jetbrains.app.daemon.client.updates

import com.jetbrains.app.daemon.client.DaemonEventsReporter
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.updates.SharedUpdateCheckState
import com.jetbrains.app.daemon.shared.updates.daemonUpdateHost
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

internal class DaemonClientUpdateCheckerImpl(
  private val cs: CoroutineScope,
  private val updatesChecker: DaemonClientUpdateChecker,
  private val logger: Logger = Logger.tag("DaemonUpdateChecker"),
) : DaemonEventsReporter {
  private val stateFilePath: Path = DaemonPaths.dataDirectory.resolve("client-updates-state.json")

  /**
   * Serializes checks so that concurrent triggers cannot interleave their read-increment-write of
   * the state file.
   */
  private val checkMutex = Mutex()

  private val json = Json { ignoreUnknownKeys = true }

  override fun onDaemonClientStarted(requiredVersion: String) {}

  override fun reportLaunchAttempt(source: DaemonEventsReporter.LaunchSource, launchResult: DaemonLaunchResult, totalAttempts: Int, consecutiveAttempt: Int, duration: Duration, bestEffortDaemonVersion: String?) {
    if (launchResult is DaemonLaunchResult.Success) return

    val exitCode = (launchResult as? DaemonLaunchResult.Failure)?.exitCode?.value
    if (source != DaemonEventsReporter.LaunchSource.BUNDLED) return

    // Only the seventh consecutive attempt schedules a check, so attempts before or after it in
    // the same streak are ignored.
    if (7 != consecutiveAttempt) return

    scheduleCheck("launch_failure", exitCode)
  }

  override fun reportDaemonUnresponsiveAfterLaunch(source: DaemonEventsReporter.LaunchSource, totalAttempts: Int, consecutiveAttempt: Int, bestEffortDaemonVersion: String?) {
    if (source != DaemonEventsReporter.LaunchSource.BUNDLED) return
    if (7 != consecutiveAttempt) return
    scheduleCheck("daemon_unresponsive_after_launch", exitCode = null)
  }

  override fun reportNotConnected(connectCycleId: String, milestone: Duration, previousDaemonVersion: String?, bestEffortDaemonVersion: String?) {
  }

  private fun scheduleCheck(reason: String, exitCode: Int?) {
    cs.launch(Dispatchers.IO) {
      try {
        checkForUpdates(updatesChecker, reason, exitCode)
      }
      catch (e: Exception) {
        // Rethrows if the coroutine was cancelled, so cancellation is not logged as a failed
        // request.
        currentCoroutineContext().ensureActive()
        logger.warn("Failed to request updates ($reason): ${e.javaClass.canonicalName}:${e.message}")
      }
    }
  }

  private suspend fun checkForUpdates(checker: DaemonClientUpdateChecker, reason: String, exitCode: Int? = null, clock: Clock = Clock.System) {
    checkMutex.withLock {
      // Snapshot builds talking to the default update host never check
      if (daemonUpdateHost == "https://updates-check.example" && checker.isApplicationSnapshot) {
        logger.info("Updates check is disabled")
        return
      }

      val now = clock.now()
      val prevState = readState() ?: defaultState()
      // The count is saved before the due check, so triggers skipped by the delay accumulate and
      // the next real check reports them all.
      val state = prevState.copy(triggerCount = prevState.triggerCount + 1)
      saveState(state)

      // For example, a previous check at 1,000,000 ms with an 86400 s delay is due once now
      // reaches 87,400,000 ms, and earlier triggers return here.
      if (Instant.fromEpochMilliseconds(state.previousCheckTimeMs) + state.checkDelaySeconds.toDuration(DurationUnit.SECONDS) > now) {
        logger.info("Updates check skipped: next check not due until ${Instant.fromEpochMilliseconds(state.previousCheckTimeMs) + state.checkDelaySeconds.toDuration(DurationUnit.SECONDS)}")
        return
      }

      try {
        // Exceptions other than UpdateCheckHttpException leave the saved time unchanged and reach
        // scheduleCheck's catch, so the next trigger retries without waiting.
        val response = checker.checkForUpdates(reason, state.triggerCount, exitCode)
        // Adopts the response's delay and resets triggerCount to 0.
        val newState = SharedUpdateCheckState(clock.now().toEpochMilliseconds(), response.checkDelay, 0)
        saveState(newState)
        logger.info("Updates check completed successfully")
      } catch (e: UpdateCheckHttpException) {
        // Keeps triggerCount but records now as the previous check time and doubles the delay, so
        // 86400 s becomes 172800 s.
        val newState = state.copy(clock.now().toEpochMilliseconds(), state.checkDelaySeconds.toDuration(DurationUnit.SECONDS).inWholeSeconds * 2)
        saveState(newState)
        logger.warn("Updates check failed, doubling check delay: ${e.javaClass.canonicalName} - ${e.message}")
      }
    }
  }

  private fun defaultState(): SharedUpdateCheckState = SharedUpdateCheckState(-4611686018427387904L, 86400L, 0)

  /**
   * State that is unreadable, unparsable, future-dated or has a non-positive delay yields null,
   * which the caller replaces with defaultState, and that also resets the trigger count.
   */
  private fun readState(): SharedUpdateCheckState? =
    try {
      val state = json.decodeFromString<SharedUpdateCheckState>(stateFilePath.readText())
      when {
        state.previousCheckTimeMs > Clock.System.now().toEpochMilliseconds() -> null
        state.checkDelaySeconds <= 0 -> null
        else -> state
      }
    }
    catch (_: Exception) {
      null
    }

  /**
   * Write errors are only logged, and the check carries on with its in-memory state.
   */
  private fun saveState(state: SharedUpdateCheckState) {
    try {
      Files.createDirectories(stateFilePath.parent)
      stateFilePath.writeText(json.encodeToString<SharedUpdateCheckState>(state))
    }
    catch (e: Exception) {
      logger.warn("Failed to save client updates state", e)
    }
  }
}
