/*
 * Checks whether this bundle must be installed or whether the installed daemon is new enough, then
 * makes sure the daemon's main process answers on its Unix socket and prints the daemon's details
 * as JSON. launcherMain first drops elevated privileges by re-running the bundle's executable,
 * then runs launcherInnerMain, which parses arguments, runs either the version check or the
 * installation, and then calls ensureDaemonRunning and printLauncherOutput in that order. Results
 * are reported through DaemonExitCode values passed to exitProcess, and launcherInnerMain ends
 * every normal path that way. Each status check also looks for another bundle's installation
 * process: an installed bundle exits to make way for it, and a bundle that is not installed waits
 * for it to finish.
 */
@file:JvmName("Launcher")

package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.entry.elevation.ElevatedPrivilegeCheck
import com.jetbrains.app.daemon.entry.elevation.ProcessWrapper
import com.jetbrains.app.daemon.entry.elevation.startWithSafePrivileges
import com.jetbrains.app.daemon.entry.main.DAEMON_RUN_LAUNCH_ARG
import com.jetbrains.app.daemon.entry.main.daemonProcessHandle
import com.jetbrains.app.daemon.entry.main.daemonStartupStatusPollTimeout
import com.jetbrains.app.daemon.entry.main.pidFileDiagnosticInfo
import com.jetbrains.app.daemon.entry.main.runtime.activeForeignInstallationProcess
import com.jetbrains.app.daemon.entry.main.runtime.findDaemonProcessSafe
import com.jetbrains.app.daemon.entry.main.runtime.readProcessInfoSafe
import com.jetbrains.app.daemon.entry.satellite.InstallationDecision.Install
import com.jetbrains.app.daemon.entry.satellite.InstallationDecision.Skip
import com.jetbrains.app.daemon.entry.satellite.StatusCheckResult.Error
import com.jetbrains.app.daemon.entry.satellite.StatusCheckResult.Hanging
import com.jetbrains.app.daemon.entry.satellite.StatusCheckResult.NoResponse
import com.jetbrains.app.daemon.entry.satellite.StatusCheckResult.Ok
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.info.thisBundleDirectory
import com.jetbrains.app.daemon.logger.withLogger
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonExitCode.Companion.DE_ELEVATION_FAILURE
import com.jetbrains.app.daemon.shared.DaemonExitCode.Companion.SUCCESS
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.CONCURRENT_INSTALLATION
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.CONNECTION_ERROR
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.CONNECTION_TIMEOUT
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.INSTALLATION_FAILURE
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.INVALID_ARGS
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.LAUNCHER_FAILURE
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.LAUNCH_MAIN_FAILURE
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.MAIN_EXITED
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.MAIN_PROCESS_HEARTBEAT_UNAVAILABLE
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.MAIN_PROCESS_STARTUP_TIMED_OUT
import com.jetbrains.app.daemon.shared.DaemonExitCode.Launcher.TOO_OLD
import com.jetbrains.app.daemon.shared.DaemonExitCode.Main
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.daemon.shared.StatusCheck
import com.jetbrains.app.daemon.shared.StatusCheckFailureReason
import com.jetbrains.app.daemon.shared.checkDaemonResponding
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.daemon.shared.isSnapshotEnvironment
import com.jetbrains.app.daemon.shared.launcher.DaemonLauncherOutput
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.tool.version.Version
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import java.nio.file.Files
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json

private val LOG = Logger.tag("launch")

/**
 * When the environment variable holds exactly "true", a snapshot build is kept as the installed
 * daemon instead of forcing reinstallation; see isSnapshotPreferred.
 */
const val ENV_JETBRAINS_DAEMON_PREFER_SNAPSHOT_VERSION =
    "JETBRAINS_DAEMON_PREFER_SNAPSHOT_VERSION"

/**
 * Evaluated once when the file's top-level properties are initialised. It is true only when
 * isSnapshotEnvironment holds and the variable equals "true"; any other value, including "TRUE" or
 * unset, gives false.
 */
private val isSnapshotPreferred =
    isSnapshotEnvironment &&
        System.getenv(ENV_JETBRAINS_DAEMON_PREFER_SNAPSHOT_VERSION) == "true"

fun launcherMain(args: Array<String>) {
    // Started elevated (through sudo), the launcher does its whole work as the sudo user, so what it creates is that user's
    if (ElevatedPrivilegeCheck.isElevated()) {
        // The bundle's own executable is re-run with the unchanged arguments and inherited stdin,
        // stdout and stderr, so the caller sees the child's output directly.
        val executable = thisBundleDirectory.resolve(DaemonPaths.relativeExecutablePath).toString()
        val launcher = startWithSafePrivileges(ProcessBuilder(listOf(executable) + args).inheritIO())
            ?: exitProcess(DE_ELEVATION_FAILURE)
        // Blocks until the child finishes and exits with the child's exit code, so the elevated
        // process reports whatever the unprivileged run reported.
        exitProcess(DaemonExitCode(launcher.onExit.get()))
    }
    try {
        // Logging goes only to the "launcher" log file, which leaves stdout free for the single
        // JSON line printed at the end.
        withLogger(logName = "launcher", fileOnly = true) {
            runBlocking(block = RunLauncherInnerMain(args))
        }
    } catch (t: Throwable) {
        // Anything that escapes, including failures while the logger is being set up, goes to
        // stderr because the logger here writes only to its file.
        t.printStackTrace()
        exitProcess(LAUNCHER_FAILURE)
    }
}

internal suspend fun launcherInnerMain(args: Array<String>): Nothing {
    LOG.info("JetBrains Daemon Launcher v${DaemonVersion.CURRENT_STRING}\n${DaemonPaths.debugInfo()}")

    // A null result from parsing means the arguments were rejected.
    val launchArgs = LaunchArgs.parse(args)
        ?: exitProcess(INVALID_ARGS)

    val requiredVersion = launchArgs.requiredVersion

    // An installed bundle must be told which version the caller needs, while a bundle that is not
    // installed installs itself and rejects that argument. Both branches then continue to
    // ensureDaemonRunning.
    if (isCurrentlyInstalled) {
        LOG.info("This bundle is currently installed")

        if (requiredVersion == null) {
            LOG.error("Missing argument `--require-version`")
            exitProcess(INVALID_ARGS)
        }

        LOG.info("Required version: $requiredVersion")
        // If another bundle is installing right now, this installed copy exits with
        // CONCURRENT_INSTALLATION before comparing versions.
        exitIfCurrentInstalledAndForeignInstallerActive()

        handleVersionCheck(requiredVersion)
    } else {
        LOG.info("This bundle is not installed")

        if (requiredVersion != null) {
            LOG.error("Unsupported argument `--require-version`: running not yet installed bundle")
            exitProcess(INVALID_ARGS)
        }

        try {
            handleInstallation()
        } catch (t: Throwable) {
            // ensureActive rethrows when the coroutine has been cancelled, so a cancellation
            // propagates instead of being logged and reported as INSTALLATION_FAILURE.
            currentCoroutineContext().ensureActive()
            LOG.error("Cannot install this bundle", t)
            exitProcess(INSTALLATION_FAILURE)
        }
    }

    ensureDaemonRunning()

    printLauncherOutput()

    exitProcess(SUCCESS)
}

/**
 * Returns normally only when the installed daemon may keep running. Every rejection exits with
 * TOO_OLD, which tells the caller to install a newer bundle.
 */
private fun handleVersionCheck(requiredVersion: Version) {
    if (!isCurrentlyInstalled) throw IllegalStateException(
        "Version check should be performed " +
            "only in the currently installed daemon"
    )

    // A snapshot requirement can never be met by an installed version, so it always forces
    // reinstallation.
    if (requiredVersion.isSnapshot()) {
        LOG.info("Required version is a snapshot, forcing reinstall")
        exitProcess(TOO_OLD)
    }

    // An installed snapshot is replaced unless isSnapshotPreferred asks to keep it.
    if (DaemonVersion.CURRENT.isSnapshot() && !isSnapshotPreferred) {
        LOG.info("Current version is a snapshot, forcing reinstall")
        exitProcess(TOO_OLD)
    }

    // Equal versions are accepted; only a CURRENT ordered below the required version is rejected.
    if (DaemonVersion.CURRENT < requiredVersion) {
        LOG.info("Current version ${DaemonVersion.CURRENT_STRING} is older than required $requiredVersion")
        exitProcess(TOO_OLD)
    }

    LOG.info("Current version ${DaemonVersion.CURRENT_STRING} suits the required version $requiredVersion")
}

/**
 * Uses the version reported by the installed daemon executable, or null when that cannot be
 * determined.
 */
suspend fun shouldInstall(): InstallationDecision =
    shouldInstall { installedVersion() }

/**
 * Decision order: a snapshot current bundle always installs without calling installedVersion. A
 * missing, unreadable or snapshot installed version gives a regular installation, an older one
 * gives an update, and an equal or newer one gives Skip.
 */
suspend fun shouldInstall(
    currentVersion: Version = DaemonVersion.CURRENT,
    installedVersion: suspend () -> Version?
): InstallationDecision {
    if (currentVersion.isSnapshot()) return Install("this bundle is a snapshot version")

    val version = installedVersion()

    return if (version == null || version.isSnapshot()) {
        Install("regular installation")
    } else if (version < currentVersion) {
        Install("regular update")
    } else {
        Skip("installed version is the same or newer than the current")
    }
}

/**
 * Any failure, such as a missing executable, a nonzero exit or unparsable output, is logged and
 * turned into null, which shouldInstall treats as "nothing installed".
 */
private suspend fun installedVersion(): Version? {
    LOG.debug("Checking currently installed version...")

    return try {
        val version = installedVersionUnsafe()
        LOG.info("Currently installed version $version")
        version
    } catch (e: Throwable) {
        LOG.info("Cannot determine the currently installed version: ${e.message}")
        null
    }
}

/**
 * coroutineScope does not return until the launched coroutine has finished, so the child started
 * here is complete before the version is returned.
 */
internal suspend fun installedVersionUnsafe(): Version = coroutineScope {
    val executable = DaemonPaths.currentDaemonExecutable

    val processBuilder = ProcessBuilder(executable.toString(), VERSION_LAUNCH_ARG).also {
        // The child does not inherit the launcher's debug port setting when asked only for its
        // version.
        it.environment().remove("JETBRAINSD_DEBUG_PORT")
    }

    val process = processBuilder.start()
    // Runs on the IO dispatcher alongside the stdout read below instead of after it.
    launch(Dispatchers.IO, block = LogVersionProcessStderr(process))
    val stdout = withContext(Dispatchers.IO, ReadVersionProcessStdout(process))
    // The exit code is checked only after stdout has been read, and a nonzero code fails even when
    // the output was parsable.
    val exitCode = process.onExit().await().exitValue()
    if (exitCode != 0)
        error("'$executable --version' failed with exit code $exitCode")

    // Output is trimmed before parsing, so a trailing newline is accepted.
    Version.parseOrNull(stdout.trim())
        ?: error("'$executable --version' Cannot parse version $stdout")
}

/**
 * Returns only when the daemon answers, or when the main process is started for debugging. Every
 * other outcome exits the launcher with a specific code.
 */
suspend fun ensureDaemonRunning() {
    LOG.debug("Verifying daemon is responding at ${DaemonSocket.socketPath}...")

    val client = serviceClient()

    // A daemon that already answers is reused and no new process is started.
    if (checkDaemonStatus(client, "initial") == Ok)
        return

    var launchedMainProcess: ProcessWrapper? = try {
        launchMainProcess()
    } catch (t: Throwable) {
        currentCoroutineContext().ensureActive()
        LOG.error("Failed to launch the main process", t)
        exitProcess(LAUNCH_MAIN_FAILURE)
    }

    // With a positive main-process debug port the new process is not polled.
    if (mainProcessWillSuspend()) return

    // Safe because launchMainProcess never returns null. The pid is kept separately because
    // launchedMainProcess is cleared once the process is seen to have exited.
    val launchedMainProcessPid = launchedMainProcess!!.pid
    var launchedMainExitCode: DaemonExitCode? = null

    val pollDeadline = TimeSource.Monotonic.markNow() + daemonStartupStatusPollTimeout
    var attempt = 0
    // The deadline is checked only between attempts, so a status check that waits for a concurrent
    // installation can run past it.
    while (pollDeadline.hasNotPassedNow()) {
        attempt++
        val result = checkDaemonStatus(client, attempt.toString())
        when (result) {
            Ok -> return
            Error -> exitProcess(CONNECTION_ERROR)
            Hanging -> exitProcess(MAIN_PROCESS_STARTUP_TIMED_OUT)
            NoResponse -> {
                // A recorded exit code is acted on one loop later, after one more status check.
                // This gives a daemon started by someone else a final chance to answer before the
                // launcher fails.
                launchedMainExitCode?.let { exitCode ->
                    exitOnUnexpectedMainExit(launchedMainProcessPid, exitCode)
                }

                launchedMainProcess?.onExit?.takeIf { it.isDone }?.let {
                    val processExitCode = DaemonExitCode(it.get())
                    // An exit as SECONDARY_INSTANCE is not treated as a failure, and polling
                    // continues on the assumption that another instance will answer. Any other
                    // code, including success, is recorded for the next loop.
                    if (processExitCode == Main.SECONDARY_INSTANCE) {
                        LOG.debug(
                            "Launched main process $launchedMainProcessPid exited as secondary"
                        )
                    } else {
                        launchedMainExitCode = processExitCode
                    }
                    launchedMainProcess = null
                }

                delay(100.milliseconds)
            }
        }
    }

    // After the deadline, the result depends on whether a daemon process can be found at all: a
    // found but silent process gives CONNECTION_TIMEOUT.
    val process = findDaemonProcessSafe()
    if (process != null) {
        LOG.error(
            "Main process didn't respond in $daemonStartupStatusPollTimeout. " +
                "Process info: ${process.info}. " +
                "PID file info: ${pidFileDiagnosticInfo()}."
        )
        exitProcess(CONNECTION_TIMEOUT)
    } else {
        LOG.error(
            "Main process didn't respond in $daemonStartupStatusPollTimeout. " +
                "Produced no process info - killing launched process. " +
                "PID file info: ${pidFileDiagnosticInfo()}."
        )
        // The launched process is killed only while it is still referenced, meaning it has not
        // been seen to exit.
        if (launchedMainProcess != null) {
            daemonProcessHandle(launchedMainProcessPid)?.let { kill(it) }
        }
        exitProcess(MAIN_PROCESS_HEARTBEAT_UNAVAILABLE)
    }
}

private fun launchMainProcess(): ProcessWrapper {
    val executable = DaemonPaths.currentDaemonExecutable

    // Both the log and data directories are created if missing, and the data directory becomes the
    // child's working directory.
    val logDirectory = Files.createDirectories(DaemonPaths.logDirectory)

    val processBuilder = ProcessBuilder(executable.toString(), DAEMON_RUN_LAUNCH_ARG).apply {
        directory(Files.createDirectories(DaemonPaths.dataDirectory).toFile())
        // Output is appended rather than truncated, so the logs from earlier runs are kept.
        redirectError(ProcessBuilder.Redirect.appendTo(logDirectory.resolve("stderr.log").toFile()))
        redirectOutput(ProcessBuilder.Redirect.appendTo(logDirectory.resolve("stdout.log").toFile()))
        // Either debug variable in the launcher's environment switches on debug setup for the
        // child's environment.
        if (
            System.getenv("JETBRAINSD_DEBUG_PORT") != null ||
            System.getenv("JETBRAINSD_MAIN_PROCESS_DEBUG_PORT") != null
        ) setupDebug(environment())
    }

    // A null result from the privilege switch ends the launcher with DE_ELEVATION_FAILURE instead
    // of returning.
    return startWithSafePrivileges(processBuilder)
        ?.also { LOG.info("Daemon launched (${it.pid})") }
        ?: run {
            LOG.error("Failed to start the daemon process with safe privileges")
            exitProcess(DE_ELEVATION_FAILURE)
        }
}

private fun setupDebug(environment: MutableMap<String, String>) {
    // Example: with JETBRAINSD_MAIN_PROCESS_DEBUG_PORT=5005 the child gets
    // JETBRAINSD_DEBUG_PORT=5005 and no main-process variable. If only JETBRAINSD_DEBUG_PORT is
    // set in the launcher, the child gets JETBRAINSD_DEBUG_PORT="0" in its place.
    System.getenv("JETBRAINSD_MAIN_PROCESS_DEBUG_PORT")
        ?.also {
            environment.put("JETBRAINSD_DEBUG_PORT", it)
            environment.remove("JETBRAINSD_MAIN_PROCESS_DEBUG_PORT")
        }
        ?: run { environment.put("JETBRAINSD_DEBUG_PORT", "0") }
}

/**
 * True only when the variable parses as an integer above zero. Unset, "0", negative or non-numeric
 * values give false.
 */
private fun mainProcessWillSuspend() = (System.getenv("JETBRAINSD_MAIN_PROCESS_DEBUG_PORT")
    ?.toIntOrNull() ?: 0) > 0

private fun exitOnUnexpectedMainExit(pid: Long, exitCode: DaemonExitCode): Nothing {
    LOG.error(
        "Launched main process $pid unexpectedly exited with code $exitCode. " +
            "Process info: ${readProcessInfoSafe()}. PID file info: ${pidFileDiagnosticInfo()}"
    )
    // A clean exit by the main process is still a failure for the launcher, so SUCCESS is remapped
    // to MAIN_EXITED. Any other code is passed on unchanged.
    if (exitCode == SUCCESS) exitProcess(MAIN_EXITED)
    else exitProcess(exitCode)
}

private suspend fun checkDaemonStatus(client: HttpClient, attempt: String): StatusCheckResult {
    LOG.debug("Checking if daemon is responding ($attempt)")

    // Runs on every attempt, so an installed bundle steps aside as soon as another installation
    // starts, even in the middle of polling.
    exitIfCurrentInstalledAndForeignInstallerActive()

    return when (val check = checkDaemonResponding(client, attempt)) {
        is StatusCheck.Ok -> {
            LOG.info("Daemon is now running and responsive ($attempt), started version ${check.version}")
            Ok
        }

        is StatusCheck.Failed if check.reason.failFast -> {
            LOG.error("Daemon responded with an error ($attempt)")
            findDaemonProcessSafe()?.let { killSafe(it) }
            Error
        }

        is StatusCheck.Failed -> {
            LOG.debug("Daemon didn't respond ($attempt)")

            // When another bundle's installation was active, its finish is awaited and a daemon
            // answering afterwards counts as Ok.
            if (awaitActiveConcurrentInstallationOrExit(client)) {
                Ok
            } else {
                // A process reported as unresponsive is killed and reported as Hanging. Otherwise
                // the caller keeps polling.
                findUnresponsiveMainProcessToKill()?.let {
                    killSafe(it)
                    Hanging
                } ?: NoResponse
            }
        }
    }
}

private fun exitIfCurrentInstalledAndForeignInstallerActive() {
    if (isCurrentlyInstalled) {
        activeForeignInstallationProcess()?.let {
            exitFromCurrentlyInstalledDuringInstallation(it)
        }
    }
}

/**
 * Returns false when no foreign installation is running. An installed bundle never returns from
 * here; a bundle that is not installed waits, with no time limit, for the installer process to
 * exit.
 */
private suspend fun awaitActiveConcurrentInstallationOrExit(client: HttpClient): Boolean {
    val installationProcess = activeForeignInstallationProcess()
        ?: return false

    if (isCurrentlyInstalled) {
        exitFromCurrentlyInstalledDuringInstallation(installationProcess)
    }

    LOG.info("This bundle is not installed, awaiting concurrent installation ${installationProcess.pid()}")

    installationProcess.onExit().await()

    // Checked once after the installer finishes; a failure here returns false rather than
    // retrying.
    return checkDaemonResponding(client, "after installation") is StatusCheck.Ok
}


private fun exitFromCurrentlyInstalledDuringInstallation(installationProcess: ProcessHandle): Nothing {
    LOG.info("This bundle is currently installed, exiting to allow concurrent installation ${installationProcess.pid()}")
    exitProcess(CONCURRENT_INSTALLATION)
}

private suspend fun checkDaemonResponding(client: HttpClient, attempt: String): StatusCheck {
    // Each request gets its own two-second limit, separate from the overall startup deadline in
    // ensureDaemonRunning.
    val statusRequestTimeout = 2.seconds

    return withTimeoutOrNull(statusRequestTimeout) {
        client.checkDaemonResponding(LOG, DaemonSocket.socketPath)
    } ?: run {
        LOG.debug("Daemon status check timed out after $statusRequestTimeout ($attempt)")
        // A timeout is turned into an ordinary failure so callers handle it like any other
        // unanswered request.
        StatusCheck.Failed(StatusCheckFailureReason.REQUEST_TIMEOUT)
    }
}

/** Prints the running daemon for the client library: one line of [DaemonLauncherOutput] JSON on stdout. */
private suspend fun printLauncherOutput() {
    // Skipped in the same debug case in which ensureDaemonRunning returns without polling.
    if (mainProcessWillSuspend()) return
    // A fresh client is used and closed here. The status is queried again because the pid, token
    // and version printed below come from this answer.
    val status = serviceClient().use { checkDaemonResponding(it, "output") }
    if (status !is StatusCheck.Ok) {
        LOG.error("Daemon stopped responding before its details were printed: $status")
        exitProcess(CONNECTION_ERROR)
    }
    val output = DaemonLauncherOutput(
        pid = status.pid,
        processToken = status.processToken,
        version = status.version,
        socketPath = DaemonSocket.socketPath,
        bundlesDirectory = DaemonPaths.bundlesDirectory.toString(),
        dataDirectory = DaemonPaths.dataDirectory.toString(),
        logDirectory = DaemonPaths.logDirectory.toString(),
        cacheDirectory = DaemonPaths.cacheDirectory.toString(),
    )
    // Only this line goes to stdout, since the logger writes to its file.
    println(Json.encodeToString(DaemonLauncherOutput.serializer(), output))
}

/**
 * Every request from this client defaults to the daemon's Unix socket path, so callers need no
 * host. The caller owns the client and must close it.
 */
fun serviceClient(): HttpClient = HttpClient(CIO) {
    defaultRequest {
        unixSocket(DaemonSocket.socketPath)
    }
}
