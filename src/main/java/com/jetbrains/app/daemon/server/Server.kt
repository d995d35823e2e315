package com.jetbrains.app.daemon.server

import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.unixConnector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.Route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("server")

/** The routes could not be set up. */
class ServerConfigurationFailure(cause: Throwable) : Exception("Failed to configure the server: $cause", cause)

/** The server could not listen on its socket. */
class ServerStartFailure(cause: Throwable) : Exception("Failed to start the server: $cause", cause)

/**
 * Serves the routes that [configure] installs on the daemon socket ([DaemonSocket.socketPath]) until
 * cancelled; calls [onStarted] once it listens. A socket file left by an earlier daemon is removed
 * first: the caller holds the instance lock.
 */
suspend fun runServerSuspending(onStarted: () -> Unit, configure: Route.() -> Unit): Nothing {
  val socketPath = DaemonSocket.socketPath
  val server = try {
    val socketFile = Paths.get(socketPath)
    socketFile.parent?.let { Files.createDirectories(it) }
    Files.deleteIfExists(socketFile)
    embeddedServer(CIO, configure = { unixConnector(socketPath) }) {
      install(WebSockets)
      routing {
        try {
          configure()
        } catch (t: Throwable) {
          throw ServerConfigurationFailure(t)
        }
      }
    }
  } catch (t: Throwable) {
    throw t as? ServerConfigurationFailure ?: ServerStartFailure(t)
  }
  try {
    server.startSuspend(wait = false)
  } catch (t: Throwable) {
    throw t as? ServerConfigurationFailure ?: ServerStartFailure(t)
  }
  try {
    LOG.info("Listening at $socketPath")
    onStarted()
    awaitCancellation()
  } finally {
    withContext(NonCancellable) {
      server.stopSuspend(gracePeriodMillis = 500, timeoutMillis = 2000)
      Files.deleteIfExists(Paths.get(socketPath))
    }
  }
}
