/*
 * Turns daemon connection events into log lines and remembers the last result for each launch
 * source. A repeat of the same outcome goes to trace, while a new outcome is logged in full.
 * onDaemonClientStarted must run first, since it sets the version used in the final error message.
 * Remembered results are cleared at the start of each installed round and after any success. A
 * bundled failure on the configured attempt number raises a reportable error.
 */
package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource
import com.jetbrains.app.daemon.client.DaemonProcessInfo
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.LoggedError
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.trace
import com.jetbrains.app.logger.warn
import kotlin.time.Duration
import kotlin.uuid.Uuid

/**
 * logFailureOnAttempt is compared for equality with the bundled attempt number, so the error fires
 * only on that attempt and not on later ones.
 */
class LoggerEventReporter(
    private val daemonLogger: Logger,
    private val logFailureOnAttempt: Int
) : DaemonEventReporter {
    /**
     * Null means no result since the last reset, which the Failure branch treats as a first
     * failure.
     */
    private var lastLaunchCurrentResult: DaemonConnectionResult? = null
    private var lastLaunchBundledResult: DaemonConnectionResult? = null
    /**
     * Being lateinit, this throws if the bundled-failure error message is built before
     * onDaemonClientStarted has run.
     */
    private lateinit var requiredVersion: String

    override fun onDaemonClientStarted(requiredVersion: String) {
        this.requiredVersion = requiredVersion
        daemonLogger.info("JetBrains Daemon client v$requiredVersion\n${DaemonPaths.debugInfo()}")
    }

    override fun reportConnectionAttempt(
        iteration: Int,
        iterationId: Uuid,
        attempt: Int,
        source: LaunchSource,
        subAttempt: Int,
        beforeAttemptDuration: Duration,
        attemptDuration: Duration,
        elapsedSinceIterationStart: Duration,
        result: DaemonConnectionResult
    ) {
        // The first sub-attempt of the first installed attempt starts a new round, so outcomes
        // from an earlier round must not mark its results as repeats.
        if (source == LaunchSource.CURRENT_INSTALLED && attempt == 1 && subAttempt == 1) {
            lastLaunchCurrentResult = null
            lastLaunchBundledResult = null
        }
        // This is read before the new result is stored below, so it holds the previous outcome for
        // this source only. The two sources never deduplicate against each other.
        val lastResult = when (source) {
            LaunchSource.CURRENT_INSTALLED -> lastLaunchCurrentResult
            LaunchSource.BUNDLED -> lastLaunchBundledResult
        }
        val debugPrefix = debugPrefix(attempt, source, subAttempt)
        when (result) {
            is DaemonConnectionResult.Success -> {
                daemonLogger.info(
                    "$debugPrefix: Successfully launched ${result.launchResult.command} and connected to ${result.version}"
                )
                // Clearing both results means the next failure of either source counts as new.
                lastLaunchCurrentResult = null
                lastLaunchBundledResult = null
            }

            is DaemonConnectionResult.Unresponsive -> {
                val launchResult = result.launchResult
                // The same result type with an equal descriptor as last time for this source is a
                // repeat and goes to trace. Anything else gets the full warning with launcher
                // output and stderr.
                if (lastResult is DaemonConnectionResult.Unresponsive && lastResult.descriptor == result.descriptor) {
                    daemonLogger.trace("$debugPrefix: Daemon did not respond after successful launch ${launchResult.command}. Version: ${result.version}")
                } else {
                    val launcherOutput = result.launcherOutput
                    daemonLogger.warn(
                        buildString {
                            append("$debugPrefix: Daemon did not respond after successful launch ${launchResult.command}.\n")
                            append(
                                "The launcher reached the daemon at ${launcherOutput.socketPath}: " +
                                    "pid=${launcherOutput.pid}, version=${launcherOutput.version}.\n"
                            )
                            append("Client /status check failed with: ${result.statusCheck.reason}\n")
                            append("Stderr:\n")
                            append(result.launchResult.stderr.joinToString("\n"))
                        }
                    )
                }
            }

            is DaemonConnectionResult.NonZeroExitCode -> {
                val launchResult = result.launchResult
                // This uses the same repeat rule, so stdout and stderr are logged only when the
                // outcome changes.
                if (lastResult is DaemonConnectionResult.NonZeroExitCode && lastResult.descriptor == result.descriptor) {
                    daemonLogger.trace("$debugPrefix: ${launchResult.command} exit with ${launchResult.exitCode}. Best-effort version: ${result.bestEffortDaemonVersion}")
                } else {
                    daemonLogger.info("$debugPrefix: ${launchResult.command} exit with ${launchResult.exitCode}. Best-effort version: ${result.bestEffortDaemonVersion}\nStdout:\n${launchResult.stdout.joinToString("\n")}Stderr:\n${launchResult.stderr.joinToString("\n")}")
                }
            }

            is DaemonConnectionResult.Failure -> {
                // lastResult is null only right after a reset or a success, so an installed
                // failure there stays silent but is still stored. An identical second failure then
                // logs at trace.
                if (lastResult == null && source == LaunchSource.CURRENT_INSTALLED) {
                    // the first failure of the installed daemon is not logged
                } else if (lastResult is DaemonConnectionResult.Failure && lastResult.descriptor == result.descriptor) {
                    daemonLogger.trace("$debugPrefix: Failed to launch daemon ${result.throwable}. Best-effort version: ${result.bestEffortDaemonVersion}")
                } else {
                    daemonLogger.warn("$debugPrefix: Failed to launch daemon. Best-effort version: ${result.bestEffortDaemonVersion}", result.throwable)
                }
            }
        }
        when (source) {
            LaunchSource.CURRENT_INSTALLED -> lastLaunchCurrentResult = result
            LaunchSource.BUNDLED -> lastLaunchBundledResult = result
        }
        // With logFailureOnAttempt 3, a bundled failure at attempt 3 logs the error, but attempts
        // 2 and 4 do not. The message shows this result as the bundled one, since it was stored
        // just above.
        if (source == LaunchSource.BUNDLED && result !is DaemonConnectionResult.Success && attempt == logFailureOnAttempt) {
            daemonLogger.error(
                LoggedError(
                    "Failed to launch the daemon on consecutive attempt $attempt. Required version: $requiredVersion. Last launch current: '$lastLaunchCurrentResult'. Last launch bundled: '$lastLaunchBundledResult'",
                    shouldReport = true
                )
            )
        }
    }

    override fun reportConnected(
        iteration: Int,
        iterationId: Uuid,
        downtime: Duration,
        attempts: Int,
        connectedTo: DaemonProcessInfo
    ) {
        daemonLogger.info("Daemon connected: $connectedTo, iteration=$iteration, attempts=$attempts, downtime=$downtime")
    }

    override fun reportDisconnected(
        iteration: Int,
        iterationId: Uuid,
        uptime: Duration,
        disconnectedFrom: DaemonProcessInfo
    ) {
        daemonLogger.info("Daemon disconnected: $disconnectedFrom, iteration=$iteration, uptime=$uptime")
    }

    companion object {
        /**
         * Attempt 2 with sub-attempt 3 gives "current (attempt 2, retry 3)" for the installed
         * source. The bundled source ignores the retry count and gives "bundled (attempt 2)".
         */
        fun debugPrefix(
            attempt: Int,
            source: LaunchSource,
            attemptRetries: Int
        ): String {
            return when (source) {
                LaunchSource.CURRENT_INSTALLED -> {
                    "current (attempt $attempt, retry $attemptRetries)"
                }

                LaunchSource.BUNDLED -> {
                    "bundled (attempt $attempt)"
                }
            }
        }
    }
}
