/*
 * Serves the remote-development WebSocket endpoints on top of shared SSH connection and
 * prompt-handler registries. Launch requests are handled by HandlePrepareAndLaunchIde, which runs
 * in the transactor context and is given this server, so it can reach the internal members here. A
 * separate client socket is later matched by its id to a session kept in sessionManager. Frontend
 * downloads stream progress events to the caller while a failure of the download flow is routed to
 * its own handler.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.server.ws.DaemonRemDevWsApiServer
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonToClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.InternalFrontendDownloadEvent
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.StatusEvent
import com.jetbrains.app.daemon.endpoints.ssh.server.SshConnectionRegistry
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandler
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloader
import com.jetbrains.app.daemon.products.intellij.workspaces.IntelliJWorkspaceEntity
import com.jetbrains.app.daemon.products.intellij.workspaces.SshEnvironmentEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

private val LOG = Logger.tag("DaemonRemDevWsApiServerImpl")

class DaemonRemDevWsApiServerImpl(
    private val transactor: CoroutineContext,
    private val coroutineScope: CoroutineScope,
    internal val connectionRegistry: SshConnectionRegistry,
    private val promptHandlerRegistry: WebSocketPromptHandlerRegistry,
    internal val agentClientProvider: DaemonAgentClientProvider,
    internal val frontendDownloader: FrontendDownloader,
) : DaemonRemDevWsApiServer {

    // One session manager per server instance, shared by every client connection that looks up a
    // session.
    internal val sessionManager = RemDevSessionManager(coroutineScope)

    // Suspends for the whole launch exchange, with the handler running in the transactor context.
    override suspend fun prepareAndLaunchIde(incoming: ReceiveChannel<RemDevPrepareAndLaunchIdeRequest>,
                                             outgoing: SendChannel<RemDevPrepareAndLaunchIdeResponse>) {
        // !!! IMPORTANT !!! This method uses withContext(). Process any exceptions accordingly
        withContext(transactor, HandlePrepareAndLaunchIde(incoming, this, outgoing))
    }

    // Pairs a newly registered SSH connection handle with the prompt handler created for it, so
    // the client's answers can reach the right prompts.
    internal class Connection(val connectionHandle: String, val promptHandler: WebSocketPromptHandler)

    // The cast throws ClassCastException for any environment that is not an SshEnvironmentEntity.
    // Each call registers a new connection with no private key paths, SSH config path or extra
    // environment. The prompt handler is created in the server's scope, not the caller's, under
    // the new handle.
    internal fun connectTo(workspace: IntelliJWorkspaceEntity): Connection {
        val environment = workspace.environment as SshEnvironmentEntity
        val sshConnection = connectionRegistry.register(ConnectionInfo(
            host = environment.host,
            userName = environment.user,
            port = environment.port,
            privateKeyPaths = null,
            sshConfigPath = null,
            environment = emptyMap()
        ))
        val promptHandler = promptHandlerRegistry.create(sshConnection.connectionHandle, coroutineScope)

        // !NB: When extending the workflow, make sure to add cleanup code.

        return Connection(sshConnection.connectionHandle, promptHandler)
    }

    // Routes one client message that arrives after the start request. A decision goes to
    // decisionChannel, and a second start request is logged and dropped. An auth response is
    // converted with toSsh and passed to promptHandler, or logged when there is none. The request
    // parameter only labels log lines.
    internal suspend fun processIncomingMessage(message: RemDevPrepareAndLaunchIdeRequest,
                                                decisionChannel: SendChannel<RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeDecision>,
                                                promptHandler: WebSocketPromptHandler?,
                                                request: RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeStartRequest) {
        // The trailing let turns the when into an expression, so the compiler requires a branch
        // for every request subtype.
        when (message) {
            is RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeDecision ->
                decisionChannel.send(message)
            is RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeStartRequest -> {
                warn(LOG, "Ignoring an unexpected start request for ${request.requestInfo()}: " +
                        "toolId = ${message.toolId}, buildNumber = ${message.buildNumber}")
            }
            is RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchAuthResponse -> {
                if (promptHandler != null) {
                    promptHandler.processResponse(message.response.toSsh())
                }
                else {
                    warn(LOG, "Unexpected auth response from client for ${request.requestInfo()}")
                }
            }
        }.let {}
    }

    // Formats a start request for logs, e.g. [toolId: a, buildNumber: b, target: c].
    internal fun RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeStartRequest.requestInfo() =
        "[toolId: $toolId, buildNumber: $buildNumber, target: $target]"

    // An unknown session id gets a single ConnectionFailed status report, after which the call
    // returns. A known id is served inside coroutineScope, so the call returns only after every
    // coroutine started there has finished. An exception escaping that scope skips the closing log
    // line.
    override suspend fun clientConnection(clientSessionId: String,
                                          incoming: ReceiveChannel<ClientToDaemonMessage>,
                                          outgoing: SendChannel<DaemonToClientMessage>) {
        info(LOG, "[$clientSessionId] Accepted connection from client")
        val session = sessionManager.getSession(clientSessionId)
        if (session == null) {
            warn(LOG, "Session with id=$clientSessionId wasn't found")
            outgoing.send(DaemonToClientMessage.StatusReport(StatusEvent.ConnectionFailed("Session not found")))
        }
        else {
            coroutineScope(ServeClientConnection(incoming, clientSessionId, session, outgoing))
        }
        info(LOG, "[$clientSessionId] Client connection closed")
    }

    // Collects the download flow for buildNumber, with each event going to
    // FrontendDownloadEventCollector and an upstream exception going to SendFrontendDownloadError;
    // catch does not see exceptions thrown by the collector itself.
    override suspend fun internalFrontendDownload(buildNumber: String, outgoing: SendChannel<InternalFrontendDownloadEvent>) {
        frontendDownloader.download(buildNumber)
            .catch(SendFrontendDownloadError(buildNumber, outgoing))
            .collect(FrontendDownloadEventCollector(buildNumber, outgoing))
    }
}
