/*
 * Implements the internal API by handing each request to its owner. shutdown completes the shared
 * process shutdown signal with the given reason. handleUri parses the string into a URI and passes
 * it on. sshAskpass forwards the session id and prompt to the AskpassHandler and returns its
 * answer, which may be null.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.endpoints.system.shared.model.HandleUriRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.ShutdownRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.SshAskpassRequest
import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.daemon.uri.handler.shared.handleUri
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import java.net.URI
import kotlinx.coroutines.CompletableDeferred

private val LOG = Logger.tag("internal-api")

class DaemonInternalApiServerImpl(
    private val askpassHandler: AskpassHandler,
    private val processShutdownSignal: CompletableDeferred<String>,
    private val daemonConfig: DaemonConfig,
) : DaemonInternalApiServer {
    override suspend fun shutdown(request: ShutdownRequest) {
        LOG.info("POST /internal/shutdown $request")
        // A CompletableDeferred completes only once. A second shutdown request keeps the first
        // reason and still returns normally.
        processShutdownSignal.complete(request.reason)
    }

    override suspend fun handleUri(request: HandleUriRequest) {
        LOG.info("POST /internal/handleUri")
        // URI() throws URISyntaxException on a malformed string, which ends the request before the
        // URI handler runs.
        handleUri(URI(request.uri))
    }

    override suspend fun sshAskpass(request: SshAskpassRequest): String? {
        // Only the session id is logged, never the prompt text.
        LOG.info("POST /internal/sshAskpass for session ${request.sessionId}")
        return askpassHandler.handleAskpass(request.sessionId, request.prompt)
    }
}
