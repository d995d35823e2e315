/*
 * Checks when the update check reporter asks for an update check after failed launches, and what
 * it records in a JSON state file. A fake checker records its calls and either returns a delay of
 * 3600 seconds or throws `HttpException`. The reporter runs on the `Unconfined` dispatcher, so
 * each check has finished when the report call returns, and the test can read the state file
 * straight after.
 */
package com.jetbrains.app.daemon.client.updates

import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.updates.SharedUpdateCheckState
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.network.HttpException
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json

class DaemonClientUpdateCheckReporterTest {
    /**
     * A fresh directory, so the state file is absent when each test starts.
     */
    private val stateFile = Files.createTempDirectory("updates").resolve("client-updates-state.json")
    /**
     * An installation failure from the bundled launcher, with no version, used as the result of
     * every report.
     */
    private val failed = DaemonConnectionResult.NonZeroExitCode(null, DaemonLaunchResult("b", DaemonExitCode.Launcher.INSTALLATION_FAILURE, emptyList(), emptyList()))

    private class Checker(val snapshot: Boolean = false, val fail: Boolean = false) : DaemonClientUpdateChecker {
        val calls = mutableListOf<Triple<String, Int, Int?>>()
        override val isApplicationSnapshot get() = snapshot
        override suspend fun checkForUpdates(reasons: String, reasonsCount: Int, lastExitCode: Int?): UpdateCheckResponse {
            calls += Triple(reasons, reasonsCount, lastExitCode)
            if (fail) throw HttpException("offline")
            return UpdateCheckResponse(3600)
        }
    }

    // The check runs unconfined, so it has finished when the report returns
    private fun DaemonClientUpdateCheckReporter.report(source: LaunchSource, attempt: Int, result: DaemonConnectionResult = failed) =
        reportConnectionAttempt(1, Uuid.random(), attempt, source, 1, Duration.ZERO, Duration.ZERO, Duration.ZERO, result)

    private fun reporter(checker: Checker) = DaemonClientUpdateCheckReporter(CoroutineScope(Dispatchers.Unconfined), checker, stateFile, Dispatchers.Unconfined)

    private fun state() = Json.decodeFromString<SharedUpdateCheckState>(stateFile.readText())

    @Test
    fun `the seventh bundled failure asks for an update check, unless a snapshot uses the default host`() {
        val checker = Checker()
        reporter(checker).run {
            report(LaunchSource.BUNDLED, 6)
            report(LaunchSource.CURRENT_INSTALLED, 7)
            // Only the bundled source at attempt 7 triggers a check: attempt 6, and the installed
            // source at attempt 7, do not, so exactly one call is made.
            report(LaunchSource.BUNDLED, 7)
        }
        assertEquals(listOf(Triple<String, Int, Int?>("launch_failure", 1, 43)), checker.calls)
        // The successful check's 3600 s becomes the stored delay, and the trigger count is reset
        // to 0.
        assertEquals(3600L, state().checkDelaySeconds)
        assertEquals(0, state().triggerCount)

        val snapshot = Checker(snapshot = true)
        // Removing the state file lets the snapshot reporter start fresh, so only the snapshot
        // rule can stop the check.
        Files.delete(stateFile)
        reporter(snapshot).report(LaunchSource.BUNDLED, 7)
        assertEquals(emptyList<Any>(), snapshot.calls)
    }

    @Test
    fun `a failed check doubles the delay and the next trigger waits for it`() {
        val checker = Checker(fail = true)
        reporter(checker).run {
            report(LaunchSource.BUNDLED, 7)
            // The second trigger comes within the stored delay, so no second call is made, yet the
            // trigger count still rises.
            report(LaunchSource.BUNDLED, 7)
        }
        assertEquals(1, checker.calls.size)
        // After the failed check, the stored delay becomes 2 × 86400 s, which is two days.
        assertEquals(2 * 86400L, state().checkDelaySeconds)
        assertEquals(2, state().triggerCount)
    }
}
