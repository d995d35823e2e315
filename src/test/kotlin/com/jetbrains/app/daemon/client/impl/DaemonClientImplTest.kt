/*
 * Drives `DaemonClientImpl` with a scripted launcher and a Ktor server on a Unix socket that plays
 * the daemon. The first test makes each launch end differently in turn, then checks which
 * executable was tried, with which arguments, and how each attempt was reported. The second test
 * stops the daemon after connecting and checks that a request waits for the relaunch and is sent
 * again. `startDaemon` and `stopDaemon` share the `daemon` field, and each start raises the pid,
 * so the test can tell a relaunched daemon by its status.
 */
package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.BuildInfo
import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource
import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.server.cio.CIO
import io.ktor.server.cio.unixConnector
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.uuid.Uuid
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DaemonClientImplTest {
    private val dir: Path = Files.createTempDirectory("client")
    private val socket = dir.resolve("d.sock").toString()
    /**
     * Raised on each start, so the first server reports pid 1 and the next reports pid 2.
     */
    private var daemonPid = 0L
    private var daemon: EmbeddedServer<*, *>? = null

    // A daemon answering /status on the socket, as a new process each time it starts
    private fun startDaemon() {
        // Removes the socket file left by the previous server, so the new one can bind the same
        // path.
        Files.deleteIfExists(Path.of(socket))
        val pid = ++daemonPid
        daemon = embeddedServer(CIO, configure = { unixConnector(socket) }) {
            routing { get("/status") { call.respondText("""{"pid":$pid,"version":"1.2","processToken":"t"}""") } }
        }.start(wait = false)
    }

    @AfterTest
    fun stopDaemon() {
        daemon?.stop(0, 0)
        daemon = null
    }

    /**
     * The launcher's single stdout line: process info that the client parses, including the socket
     * it should connect to.
     */
    private fun output(socketPath: String) =
        listOf("""{"pid":1,"processToken":null,"version":"1.2","socketPath":"$socketPath","bundlesDirectory":"b","dataDirectory":"d","logDirectory":"l","cacheDirectory":"c"}""")

    private class Recorder : DaemonEventReporter {
        // Keeps the source, attempt number and result of each reported connection attempt, in
        // order.
        val attempts = mutableListOf<Triple<LaunchSource, Int, DaemonConnectionResult>>()
        override fun reportConnectionAttempt(
            iteration: Int, iterationId: Uuid, attempt: Int, source: LaunchSource, subAttempt: Int,
            beforeAttemptDuration: Duration, attemptDuration: Duration, elapsedSinceIterationStart: Duration,
            result: DaemonConnectionResult,
        ) {
            attempts += Triple(source, attempt, result)
        }
    }

    private val extractor = object : DaemonExtractor {
        override suspend fun extractTo(path: Path) {
            // Creates only the `bin` folder under the given path, which is enough for the client
            // to build a launch path inside it.
            path.resolve("jetbrainsd/bin").createDirectories()
        }
    }

    @Test
    fun `the installed launcher falls back to the bundled one, and each outcome maps to its result`() = runBlocking {
        val launches = mutableListOf<Pair<Path, List<String>>>()
        val launcher = object : DaemonLauncher {
            override suspend fun launch(debugPrefix: String, executable: Path, arguments: Array<String>): DaemonLaunchResult {
                // `--version` calls are answered with `0.1` and are not counted as launches; the
                // assert on `bestEffortDaemonVersion` below shows the client uses this answer
                // after a failed launch.
                if (arguments.contentEquals(arrayOf("--version"))) return DaemonLaunchResult("v", DaemonExitCode.SUCCESS, listOf("0.1\n"), emptyList())
                launches += executable to arguments.toList()
                // Launch outcomes in order: a missing file, an installation-failure exit code,
                // success pointing at a socket no server listens on, then success on the live
                // socket, which starts the daemon.
                return when (launches.size) {
                    1 -> throw NoSuchFileException(executable.toString())
                    2 -> DaemonLaunchResult("b", DaemonExitCode.Launcher.INSTALLATION_FAILURE, emptyList(), emptyList())
                    3 -> DaemonLaunchResult("c", DaemonExitCode.SUCCESS, output(dir.resolve("none.sock").toString()), emptyList())
                    else -> DaemonLaunchResult("b", DaemonExitCode.SUCCESS, output(socket).also { startDaemon() }, emptyList())
                }
            }
        }
        val recorder = Recorder()
        DaemonClientImpl(GlobalScope, Logger.tag("test"), false, extractor, listOf(recorder), launcher, dir.resolve("extracted")).use { client ->
            withTimeout(20_000) { client.awaitConnected() }

            // Installed and bundled alternate in each attempt: attempt 1 tries installed then
            // bundled, and so does attempt 2, giving four reports in all.
            assertEquals(
                listOf(
                    LaunchSource.CURRENT_INSTALLED to 1, LaunchSource.BUNDLED to 1,
                    LaunchSource.CURRENT_INSTALLED to 2, LaunchSource.BUNDLED to 2,
                ),
                recorder.attempts.map { it.first to it.second },
            )
            val (failure, nonZero, unresponsive, success) = recorder.attempts.map { it.third }
            assertTrue(failure is DaemonConnectionResult.Failure && failure.throwable is NoSuchFileException)
            assertTrue(nonZero is DaemonConnectionResult.NonZeroExitCode && nonZero.bestEffortDaemonVersion == "0.1")
            // A successful launch whose socket has no server is reported as unresponsive.
            assertTrue(unresponsive is DaemonConnectionResult.Unresponsive)
            assertTrue(success is DaemonConnectionResult.Success && success.processInfo.socketPath == socket)

            // Only the installed launcher is asked for this build's version; the bundled one gets
            // no arguments.
            assertEquals(listOf("--require-version", BuildInfo.VERSION), launches[0].second)
            assertEquals(emptyList<String>(), launches[1].second)
            // The bundled executable sits three folders below a folder inside the extraction path
            // given to the client.
            assertEquals(dir.resolve("extracted"), launches[1].first.parent.parent.parent.parent)
            // The connected version comes from the daemon's status (1.2), not from the `--version`
            // answer.
            assertEquals("1.2", (client.connectionState.value as DaemonConnectionState.Connected).version)
        }
    }

    @Test
    fun `a request that finds the daemon gone waits for the relaunch and is sent again`() = runBlocking {
        val launcher = object : DaemonLauncher {
            override suspend fun launch(debugPrefix: String, executable: Path, arguments: Array<String>): DaemonLaunchResult {
                // Starts a server only when none is running, so the relaunch after `stopDaemon`
                // brings up the second daemon, with pid 2.
                if (daemon == null) startDaemon()
                return DaemonLaunchResult("c", DaemonExitCode.SUCCESS, output(socket), emptyList())
            }
        }
        DaemonClientImpl(GlobalScope, Logger.tag("test"), false, extractor, emptyList(), launcher, dir.resolve("extracted")).use { client ->
            withTimeout(10_000) { client.awaitConnected() }
            stopDaemon()

            // The request finds the socket gone; the client relaunches the daemon and sends the
            // same request to the new one.
            val body = withTimeout(10_000) { client.apiHttpClient.get("/status").bodyAsText() }

            // Pid 2 proves that the answer came from the relaunched daemon.
            assertTrue(body.contains("\"pid\":2"), body)
            assertTrue(client.connectionState.first() is DaemonConnectionState.Connected)
        }
    }
}
