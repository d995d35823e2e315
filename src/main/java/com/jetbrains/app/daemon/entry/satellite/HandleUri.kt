/*
 * Handles a URI passed on the command line and forwards it to the daemon. The arguments must be
 * exactly "handleUri" plus one URI, and the daemon must be running from its installed executable.
 * The URI must parse and use the "jetbrains" scheme. It then calls ensureDaemonRunning and POSTs
 * the URI as JSON to /internal/handleUri. Every path ends in exitProcess with a DaemonExitCode.
 */
package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.logger.withLogger
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.daemon.uri.handler.shared.debugInfo
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.net.URI
import java.net.URISyntaxException

import kotlinx.coroutines.runBlocking

private val LOG = Logger.tag("handle-uri")

fun handleUriMain(args: Array<String>) {
    try {
        // Inner failures are logged here; the outer catch only sees errors thrown by withLogger
        // itself.
        withLogger("handle-uri") {
            try {
                innerMain(args)
            } catch (t: Throwable) {
                LOG.error(t)
                exitProcess(DaemonExitCode.FAILURE)
            }
        }
    } catch (t: Throwable) {
        // The logger may not be available here, so fall back to stderr
        t.printStackTrace()
        exitProcess(DaemonExitCode.FAILURE)
    }
}

private fun innerMain(args: Array<String>) {
    LOG.info("JetBrains Daemon URI Scheme Handler v${DaemonVersion.CURRENT_STRING}\n${DaemonPaths.debugInfo()}")

    // Order matters: the argument shape is checked before the install location or the URI.
    if (args.size != 2) {
        LOG.error("Expecting 2 arguments, got ${args.size}")
        exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
    }
    if (args[0] != "handleUri") {
        LOG.error("The first argument must be 'handleUri'")
        exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
    }

    if (!isCurrentlyInstalled) {
        LOG.error("The daemon must be run from ${DaemonPaths.currentDaemonExecutable}")
        exitProcess(DaemonExitCode.Launcher.UNKNOWN_LOCATION)
    }
    val uriString = args[1]
    val uri = try {
        URI(uriString)
    } catch (e: URISyntaxException) {
        LOG.error("Invalid URI", e)
        // The catch branch returns instead of yielding a value, so uri is a URI below.
        return exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
    }
    LOG.info("Requested URI: '${uri.debugInfo()}'")
    when (uri.scheme) {
        "jetbrains" -> {}
        else -> {
            LOG.error("Unsupported URI scheme '${uri.scheme}'. Expecting 'jetbrains'")
            exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
        }
    }
    runBlocking {
        ensureDaemonRunning()
        val client = serviceClient()
        client.post("/internal/handleUri") {
            // Sends the original argument string; the parsed URI served only for validation and
            // logging.
            setBody("""{"uri": "$uriString"}""")
            contentType(ContentType.Application.Json)
        }
        LOG.info("URI is sent to the daemon")
        // Runs only after post returns without throwing; an exception goes to the catch in
        // handleUriMain.
        exitProcess(DaemonExitCode.SUCCESS)
    }
}
