/*
 * Runs one prepare-and-launch dialogue with a client. It reads the start request, resolves the
 * connection handle and project path for an SSH or workspace target, starts background readers,
 * then hands the rest to PrepareAndLaunchIdeWorkflow. Client decisions reach the workflow through
 * a channel fed by ProcessIncomingMessages, while all responses share the outgoing channel.
 * Whatever the outcome, the coroutines launched in the given scope are cancelled when invoke ends.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.LaunchError
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevLaunchTarget
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandler
import com.jetbrains.app.daemon.products.intellij.workspaces.IntelliJWorkspaceEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.workspaces.WorkspaceId
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

private val LOG = Logger.tag("DaemonRemDevWsApiServerImpl")

internal class HandlePrepareAndLaunchIde(
    private val incoming: ReceiveChannel<RemDevPrepareAndLaunchIdeRequest>,
    private val server: DaemonRemDevWsApiServerImpl,
    private val outgoing: SendChannel<RemDevPrepareAndLaunchIdeResponse>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The first message must be the start request; any other type fails the cast, which
            // the catch below reports as a generic launch error.
            val start = incoming.receive() as RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeStartRequest
            LOG.info("Started `prepareAndLaunchIde` for ${with(server) { start.requestInfo() }}")

            val connectionHandle: String
            val projectPath: String
            val promptHandler: WebSocketPromptHandler?
            when (val target = start.target) {
                is RemDevLaunchTarget.SshTarget -> {
                    connectionHandle = target.connectionHandle
                    projectPath = target.projectPath
                    promptHandler = null
                }

                is RemDevLaunchTarget.WorkspaceTarget -> {
                    // A malformed workspace id makes Uuid.parse throw, which ends in the generic
                    // error rather than WorkspaceNotFoundError.
                    val workspace = IntelliJWorkspaceEntity.findById(WorkspaceId(Uuid.parse(target.workspaceId)))
                    if (workspace == null) {
                        LOG.warn("Workspace not found for workspaceId: ${target.workspaceId}")
                        outgoing.send(
                            RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeError(LaunchError.WorkspaceNotFoundError)
                        )
                        // Only the not-found error is sent; no workflow runs and no Finished
                        // response follows.
                        return
                    }
                    val connection = server.connectTo(workspace)
                    // Started before the workflow so prompts raised by the workspace connection
                    // during later steps reach the client; SSH targets get no such forwarder.
                    scope.launch(block = ForwardPromptEvents(connection, outgoing))
                    connectionHandle = connection.connectionHandle
                    projectPath = workspace.root
                    promptHandler = connection.promptHandler
                }

                else -> {
                    error("Unknown launch target: ${start.target}")
                }
            }

            // Created without capacity, so a decision is handed over only while the workflow is
            // waiting for one in its ask step.
            val decisionChannel = Channel<RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeDecision>()
            scope.launch(
                block = ProcessIncomingMessages(
                    incoming,
                    server,
                    decisionChannel,
                    promptHandler,
                    start,
                )
            )

            // Both lookups use the handle chosen above; the host of the registered connection
            // names the environment for the session.
            val agentClient = server.agentClientProvider.get(connectionHandle)
            val environmentName = server.connectionRegistry.get(connectionHandle).connectionInfo.host

            val workflow = PrepareAndLaunchIdeWorkflow(
                agentClient,
                decisionChannel,
                outgoing,
                server.sessionManager,
                server.frontendDownloader,
            )
            workflow.run(
                start.toolId,
                start.buildNumber,
                projectPath,
                environmentName,
                start.frontendEelRoot,
                start.lightAllowed == true,
            )
            LOG.info("Completed `prepareAndLaunchIde` for ${with(server) { start.requestInfo() }}")
        } catch (error: Exception) {
            // If this coroutine was cancelled, ensureActive rethrows the cancellation, so no error
            // response is sent for it. The workflow reports its own failures, so this catch mainly
            // sees failures of the setup steps above.
            currentCoroutineContext().ensureActive()
            LOG.error("Failed `prepareAndLaunchIde`", error)
            outgoing.send(
                RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeError(
                    LaunchError.GenericLaunchError("Failed: ${error.message ?: error::class.simpleName ?: ""}")
                )
            )
        } finally {
            // The prompt forwarder and the reader of the client's messages end with the dialogue
            scope.coroutineContext.cancelChildren()
        }
    }
}
