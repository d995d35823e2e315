/*
 * Defines the daemon client contract: a connection state flow, an HTTP client for the daemon API,
 * and a suspending wait for connection. The companion factory builds the implementation on
 * GlobalScope and waits for its first connection. If that wait throws, it closes the client, so
 * callers only ever receive a client that has connected.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.client.impl.DaemonClientImpl
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import io.ktor.client.HttpClient
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.StateFlow

interface DaemonClient : AutoCloseable {
    val connectionState: StateFlow<DaemonConnectionState>
    val apiHttpClient: HttpClient
    suspend fun awaitConnected()

    companion object {
        // The extractor has no default and must be supplied; the other arguments are optional.
        suspend fun daemonClient(
            logger: Logger = Logger.tag("DaemonClient"),
            jvmDebug: Boolean = false,
            eventReporters: List<DaemonEventReporter> = emptyList(),
            extractor: DaemonExtractor,
        ): DaemonClient {
            val client = DaemonClientImpl(
                GlobalScope,
                logger,
                jvmDebug,
                extractor,
                eventReporters,
            )
            // Any throwable is caught here, including cancellation, so the client is never left
            // open on failure.
            try {
                client.awaitConnected()
            } catch (t: Throwable) {
                // Close the client before propagating the connection failure
                client.use { throw t }
            }
            return client
        }
    }
}
