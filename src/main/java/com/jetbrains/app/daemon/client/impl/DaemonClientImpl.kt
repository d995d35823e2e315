/*
 * Runs the daemon client's lifetime as one coroutine loop. connect launches the installed or the
 * bundled daemon until a responsive process appears, and run publishes that process through
 * socketPath and connectionState. awaitUnresponsive then pings the process until it stops
 * answering as the same process, and the loop begins a new iteration. API requests go to whatever
 * socket the latest connection set. After a connection error, a request waits on the recovery
 * gate, which the loop releases after each connect and each successful ping, and is then sent once
 * more. Every step is reported to the composed event reporter.
 */
package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.BuildInfo
import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource
import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.client.DaemonProcessInfo
import com.jetbrains.app.daemon.client.LaunchAttempt
import com.jetbrains.app.daemon.client.NOT_CONNECTED_MILESTONES
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.StatusCheck
import com.jetbrains.app.daemon.shared.checkDaemonRespondingAt
import com.jetbrains.app.daemon.shared.isConnectionError
import com.jetbrains.app.daemon.shared.launcher.DaemonLauncherOutput
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.unixSocket
import java.nio.file.Path
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, so launcher output that carries extra fields still decodes.
 */
internal val clientJson: Json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}

/**
 * When nothing extra is given, the logging reporter is returned alone. Otherwise the logging
 * reporter goes first in a composite, which requires two or more reporters.
 */
internal fun composeEventReporter(daemonLogger: Logger, reporter: DaemonEventReporter, eventReporters: List<DaemonEventReporter>): DaemonEventReporter =
    if (eventReporters.isEmpty()) reporter else CompositeDaemonEventReporter(listOf(reporter) + eventReporters, daemonLogger)

/**
 * Stdout lines are joined without separators and parsed as one JSON document. Malformed output
 * throws, and connectOnce turns that into a Failure.
 */
internal fun launcherOutput(launchResult: DaemonLaunchResult): DaemonLauncherOutput = clientJson.decodeFromString(DaemonLauncherOutput.serializer(), launchResult.stdout.joinToString(""))

/**
 * awaitUnresponsive compares this info with the connected process, and any inequality ends the
 * connection.
 */
internal fun StatusCheck.Ok.toProcessInfo(socketPath: String): DaemonProcessInfo = DaemonProcessInfo(pid, processToken, version, socketPath)

/**
 * Launches the daemon (the installed copy with `--require-version`, else the bundled copy that the
 * extractor unpacks), connects to the socket it reports, pings it, and relaunches it when it goes.
 * Requests that fail to reach the daemon wait for the reconnection and are sent once more.
 */
internal class DaemonClientImpl(
    cs: CoroutineScope,
    private val daemonLogger: Logger,
    jvmDebug: Boolean,
    extractor: DaemonExtractor,
    eventReporters: List<DaemonEventReporter>,
    private val launcher: DaemonLauncher = DaemonLauncherImpl(jvmDebug),
    extractRoot: Path = DaemonPaths.cacheDirectory.resolve("extracted"),
    private val config: DaemonClientConfig = DaemonClientConfig(),
) : DaemonClient {
    // The SupervisorJob's parent is cs's Job. Cancelling cs therefore cancels this scope, close
    // cancels only this scope, and a failing child does not cancel its siblings.
    private val scope = CoroutineScope(cs.coroutineContext + SupervisorJob(cs.coroutineContext[Job]) + CoroutineName("DaemonClient"))
    private val reporter = composeEventReporter(daemonLogger, LoggerEventReporter(daemonLogger, logFailureOnAttempt = 7), eventReporters)
    private val extractorHandler = DaemonExtractorHandler(daemonLogger, extractRoot, extractor)
    // After a connection error, requests wait here until the run loop calls completeRecovery.
    private val recoveryGate = RecoveryGate(scope)
    private val timeSource = TimeSource.Monotonic
    // Status checks use a separate client that has no retry interceptor. A ping or a launch check
    // therefore never waits on the recovery gate, which only the run loop releases.
    private val statusClient = HttpClient(CIO)

    // Only the run loop writes this field, while request threads read it. It stays null until the
    // first connection, so requests sent earlier get no unix socket.
    @Volatile
    private var socketPath: String? = null

    private val _connectionState = MutableStateFlow<DaemonConnectionState>(DaemonConnectionState.Disconnected)
    override val connectionState: StateFlow<DaemonConnectionState> = _connectionState.asStateFlow()

    override val apiHttpClient: HttpClient = HttpClient(CIO) {
        engine {
            maxConnectionsCount = config.maxConnections
            endpoint.maxConnectionsPerRoute = config.maxConnectionsPerDaemonSocket
        }
        // Tracks the requests in progress, and run logs their count when the daemon is lost.
        install(InFlightRequests)
        install(WebSockets) { pingIntervalMillis = config.pingDelay.inWholeMilliseconds }
        // Runs for each request, so requests follow the daemon to the socket of the latest connection
        defaultRequest { socketPath?.let { unixSocket(it) } }
    }.also { client ->
        client.plugin(HttpSend).intercept { request ->
            try {
                // On a connection error, the request waits for the next recovery, is pointed at
                // the socket current at that moment, and is sent once more. A second failure, or
                // any other error, goes to the caller.
                execute(request)
            } catch (t: Throwable) {
                if (!t.isConnectionError()) throw t
                recoveryGate.awaitRecovery()
                socketPath?.let { request.unixSocket(it) }
                execute(request)
            }
        }
    }

    // This block sits after every property initializer because properties initialize in
    // declaration order and the launched loop reads them.
    init {
        reporter.onDaemonClientStarted(BuildInfo.VERSION)
        scope.launch { run() }
    }

    // Returns at once when already connected, since first sees the StateFlow's current value;
    // otherwise it suspends until the loop publishes a connection.
    override suspend fun awaitConnected() {
        connectionState.first { it is DaemonConnectionState.Connected }
    }

    override fun close() {
        // The scope is cancelled before the clients close so the run loop stops launching and
        // pinging. cleanupCache then deletes the extracted bundles of this process and of dead
        // processes.
        scope.cancel()
        apiHttpClient.close()
        statusClient.close()
        extractorHandler.cleanupCache()
    }

    private suspend fun run() {
        var lastDisconnected: DisconnectedInfo? = null
        // Iteration numbers start at 1 and grow by one for each connect and disconnect cycle.
        var number = 0
        while (true) {
            val iteration = Iteration(++number, timeSource.markNow())
            val (processInfo, attempts) = connect(iteration)
            val connected = ConnectedInfo(timeSource.markNow(), processInfo)
            // socketPath is set before completeRecovery, so requests released from the gate are
            // redirected to the new socket.
            socketPath = processInfo.socketPath
            _connectionState.value = DaemonConnectionState.Connected(processInfo)
            // Downtime runs from the previous disconnect, or from the iteration start on the first
            // pass. For example, a daemon lost at 10s and reconnected at 13s gives 3s.
            val downtime = connected.connectedAt - (lastDisconnected?.disconnectedAt ?: iteration.startedAt)
            reporter.reportConnected(iteration.number, iteration.id, downtime, attempts, processInfo)
            recoveryGate.completeRecovery()

            awaitUnresponsive(processInfo)

            val disconnected = DisconnectedInfo(connected, timeSource.markNow())
            _connectionState.value = DaemonConnectionState.Disconnected
            daemonLogger.info("Daemon lost with ${apiHttpClient.inFlightRequests} requests in flight")
            // Uptime is the time from connect to the moment the daemon was found lost.
            reporter.reportDisconnected(iteration.number, iteration.id, disconnected.disconnectedAt - connected.connectedAt, processInfo)
            lastDisconnected = disconnected
        }
    }

    /**
     * Pings the daemon every [DaemonClientConfig.pingDelay], or at once when a request could not
     * reach it; returns when it no longer answers as the same process.
     */
    private suspend fun awaitUnresponsive(processInfo: DaemonProcessInfo) {
        while (true) {
            // This wait returns null after pingDelay if no recovery request arrives, and the
            // status check follows either way.
            withTimeoutOrNull(config.pingDelay) { recoveryGate.awaitRecoveryRequest() }
            val check = statusClient.checkDaemonRespondingAt(daemonLogger, processInfo.socketPath)
            // A failed check ends the connection, and so does a different process answering on the
            // same socket.
            if (check !is StatusCheck.Ok || check.toProcessInfo(processInfo.socketPath) != processInfo) return
            // A good answer also releases requests that failed while this daemon was still alive,
            // so they retry on the unchanged socket.
            recoveryGate.completeRecovery()
        }
    }

    /**
     * Each attempt runs the installed launcher (again, while another process installs a bundle),
     * then the bundled one; attempts repeat after [DaemonClientConfig.launchRetryDelay] until one
     * connects. Returns the process and the number of attempts.
     */
    private suspend fun connect(iteration: Iteration): Pair<DaemonProcessInfo, Int> {
        // The first attempt's waiting time is measured from the iteration start.
        var previousFinishedAt = iteration.startedAt
        var milestones = NOT_CONNECTED_MILESTONES
        var attempt = 0

        // This local function shares attempt, previousFinishedAt and milestones with the loop
        // below, so its reports carry the current attempt number.
        suspend fun tryConnect(source: LaunchSource, subAttempt: Int, executable: suspend () -> Path, arguments: Array<String>): DaemonConnectionResult {
            val startedAt = timeSource.markNow()
            val result = connectOnce(LoggerEventReporter.debugPrefix(attempt, source, subAttempt), executable, arguments)
            val finished = ConnectionResultWithTime(result, timeSource.markNow())
            // beforeAttemptDuration is the pause since the previous attempt finished, which covers
            // retry delays and cache cleanup.
            reporter.reportConnectionAttempt(
                iteration.number, iteration.id, attempt, source, subAttempt,
                beforeAttemptDuration = startedAt - previousFinishedAt,
                attemptDuration = finished.finishedAt - startedAt,
                elapsedSinceIterationStart = finished.finishedAt - iteration.startedAt,
                result = result,
            )
            previousFinishedAt = finished.finishedAt
            val elapsed = finished.finishedAt - iteration.startedAt
            // A failed attempt logs the latest milestone already passed and then drops every
            // passed milestone. Each milestone therefore warns at most once per iteration, and
            // several passed together give one warning. A success logs nothing here.
            if (result !is DaemonConnectionResult.Success) milestones.lastOrNull { it <= elapsed }?.let { milestone ->
                daemonLogger.warn("Daemon not connected for $milestone (iteration ${iteration.number}, attempt $attempt)")
                milestones = milestones.filter { it > elapsed }
            }
            return finished.result
        }

        while (true) {
            // attempt starts at 1, which meets launchRetryDelay's requirement that it be positive.
            attempt++
            var subAttempt = 0
            var current: DaemonConnectionResult
            // The installed launcher is retried only while it exits with CONCURRENT_INSTALLATION,
            // for at most minLaunchRetryDelayAttempts (10) sub-attempts spaced minLaunchRetryDelay
            // (1s) apart. Any other failure moves on to the bundle.
            do {
                if (subAttempt > 0) delay(config.minLaunchRetryDelay)
                subAttempt++
                current = tryConnect(LaunchSource.CURRENT_INSTALLED, subAttempt, { DaemonPaths.currentDaemonExecutable }, arrayOf("--require-version", BuildInfo.VERSION))
                if (current is DaemonConnectionResult.Success) return current.processInfo to attempt
            } while (
                current is DaemonConnectionResult.NonZeroExitCode &&
                current.launchResult.exitCode == DaemonExitCode.Launcher.CONCURRENT_INSTALLATION &&
                subAttempt < config.minLaunchRetryDelayAttempts
            )

            // A bundle that is not installed takes no arguments: it installs itself and starts the daemon
            val bundled = tryConnect(LaunchSource.BUNDLED, 1, { bundledExecutable() }, emptyArray())
            if (bundled is DaemonConnectionResult.Success) return bundled.processInfo to attempt
            // Only a Failure, meaning an exception such as a failed extraction or unreadable
            // output, drops the extracted cache so the next attempt extracts afresh. Non-zero
            // exits and unresponsive daemons keep the cache.
            if (bundled is DaemonConnectionResult.Failure) extractorHandler.cleanupCache()

            // The pause grows with the attempt count: 1s up to attempt 10, then toward 1 minute
            // from attempt 50 on.
            delay(config.launchRetryDelay(attempt))
        }
    }

    // The bundle is extracted once and the cached directory reused, with the executable resolved
    // inside it.
    private suspend fun bundledExecutable(): Path =
        extractorHandler.extractAndCache().resolve(DaemonPaths.bundleDirectoryName).resolve(DaemonPaths.relativeExecutablePath)

    /**
     * Runs one launcher and maps its outcome: exit 0 and a daemon answering `/status` on the
     * reported socket is a success; exit 0 without an answer is unresponsive; any other exit code,
     * and any exception (a missing executable, unreadable output), is a failed attempt.
     */
    private suspend fun connectOnce(debugPrefix: String, executable: suspend () -> Path, arguments: Array<String>): DaemonConnectionResult {
        var executablePath: Path? = null
        try {
            // The path is recorded before launching, so the catch asks for a version only when the
            // executable was resolved. An exception from executable() itself yields a Failure with
            // no version.
            val path = executable().also { executablePath = it }
            val launchResult = launcher.launch(debugPrefix, path, arguments)
            val launchAttempt = LaunchAttempt(
                launchResult,
                if (launchResult.exitCode == DaemonExitCode.SUCCESS) null else bestEffortDaemonVersion(debugPrefix, path),
            )
            if (launchResult.exitCode != DaemonExitCode.SUCCESS) {
                return DaemonConnectionResult.NonZeroExitCode(launchAttempt.bestEffortDaemonVersion, launchAttempt.result)
            }
            val output = launcherOutput(launchResult)
            return when (val check = statusClient.checkDaemonRespondingAt(daemonLogger, output.socketPath)) {
                is StatusCheck.Ok -> DaemonConnectionResult.Success(launchResult, check.toProcessInfo(output.socketPath))
                is StatusCheck.Failed -> DaemonConnectionResult.Unresponsive(launchResult, output, check)
            }
        } catch (t: Throwable) {
            // Rethrows CancellationException when this coroutine is cancelled, so cancellation is
            // not reported as a failed attempt.
            currentCoroutineContext().ensureActive()
            return DaemonConnectionResult.Failure(executablePath?.let { bestEffortDaemonVersion(debugPrefix, it) }, t)
        }
    }

    // The version that the executable prints, if it runs at all
    private suspend fun bestEffortDaemonVersion(debugPrefix: String, executable: Path): String? =
        try {
            // The result is null when the version run exits non-zero or throws. Otherwise the
            // stdout lines are joined and trimmed.
            launcher.launch(debugPrefix, executable, arrayOf("--version"))
                .takeIf { it.exitCode == DaemonExitCode.SUCCESS }
                ?.stdout?.joinToString("")?.trim()
        } catch (t: Throwable) {
            // As in connectOnce, cancellation propagates instead of becoming a missing version.
            currentCoroutineContext().ensureActive()
            null
        }
}
