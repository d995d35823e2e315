/*
 * Decides how to get a backend IDE running on the agent for a requested tool and build, carries
 * that out, and starts the local frontend bound to it. run first lists the agent's tools. Where
 * the choice is not clear, it asks the client through an Ask response and waits on the decision
 * channel. It may then download and launch a light frontend before installing or updating the
 * backend, or else launch the full frontend once the backend is ready. Progress, questions and the
 * final Finished or Error response all go out on the shared outgoing channel.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.client.AgentConnectionTerminatedException
import com.jetbrains.app.daemon.agent.endpoints.system.client.AgentSystemApi
import com.jetbrains.app.daemon.agent.endpoints.system.client.agentSystemApi
import com.jetbrains.app.daemon.agent.endpoints.system.client.ws.AgentSystemWsApi
import com.jetbrains.app.daemon.agent.endpoints.system.client.ws.agentSystemWsApi
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolError
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolSuccess
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolError
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ToolInfo
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ChannelStateModel
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.SideInstallToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.ToolOperationResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.UpdateToolRequest
import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.applications.intellij.invokeIntellijFrontendLaunch
import com.jetbrains.app.daemon.applications.intellij.invokeIntellijFrontendLaunchLight
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonChannelStateModel
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.FrontendDownloadErrorType
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.LaunchError
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.FrontendInstallation
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadEvent
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloader
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.catch
import java.util.concurrent.atomic.AtomicReference

private val LOG = Logger.tag("PrepareAndLaunchIdeWorkflow")
/**
 * Builds whose major build is at least this count as supporting the new flow: a running one is
 * reused without asking, and an older installed one is offered update or use instead of update or
 * install.
 */
private const val NEW_FLOW_BASELINE = 262
/**
 * Timeout passed to the forced stop that comes before an update of a running backend.
 */
private const val STOP_TIMEOUT_SECONDS = 30L
private const val SERVER_MODE_COMMAND = "serverMode"
/**
 * Added to the backend's launch arguments only in the light flow, after serverMode.
 */
private const val IJ_LIGHT_HOST_COMMAND = "ijLightHost"

internal class PrepareAndLaunchIdeWorkflow(
    private val agentClient: AgentClient,
    private val incoming: ReceiveChannel<RemDevPrepareAndLaunchIdeRequest.RemDevPrepareAndLaunchIdeDecision>,
    private val outgoing: SendChannel<RemDevPrepareAndLaunchIdeResponse>,
    private val sessionManager: RemDevSessionManager,
    private val frontendDownloader: FrontendDownloader,
) {
    /**
     * The plain system API lists, launches and stops tools; the WebSocket API carries install and
     * update, whose progress is streamed.
     */
    private val systemApi: AgentSystemApi = agentClient.agentSystemApi()
    private val systemWsApi: AgentSystemWsApi = agentClient.agentSystemWsApi()

    suspend fun run(
        toolId: String,
        buildNumber: String,
        projectPath: String?,
        environmentName: String,
        frontendEelRoot: String?,
        isLightAllowed: Boolean,
    ) {
        try {
            // May send an Ask and suspend until the client decides.
            val backendAction = resolveBackendAction(toolId, buildNumber)
            // The light flow needs a backend that is about to be installed or updated, permission
            // from the client and a project path. For example, reusing a running or installed
            // backend always takes the full flow.
            var freWorkflow = (backendAction is BackendAction.Install || backendAction is BackendAction.Update)
                    && isLightAllowed && !projectPath.isNullOrEmpty()
            // Without a frontend root the project path cannot be joined, so the request falls back
            // to the full flow with an error logged.
            if (freWorkflow && frontendEelRoot.isNullOrEmpty()) {
                LOG.error("IJ Light launch requested but frontendEelRoot is missing for toolId: $toolId, buildNumber: $buildNumber")
                freWorkflow = false
            }
            // In the light flow the frontend is downloaded and launched before any backend work,
            // into a session that is bound to a channel only once the backend is ready; the null
            // check also smart-casts the root.
            val freFrontendSession = if (freWorkflow && frontendEelRoot != null) {
                // For Install and Update the action's build number is the requested one.
                val frontendIde = findOrDownloadFrontend(backendAction.buildNumber, true)
                sessionManager.createSession(agentClient, environmentName).also { session ->
                    val evaluatedProjectPath = joinLaunchPath(
                        root = frontendEelRoot,
                        projectPath = projectPath,
                    )
                    launchFrontend(frontendIde, session.id, evaluatedProjectPath)
                }
            } else {
                null
            }

            // The when is exhaustive over the sealed actions; UseRunning needs no agent call.
            val backendOutcome = when (backendAction) {
                is BackendAction.UseRunning -> BackendOutcome.Ready(backendAction.channelId)
                is BackendAction.LaunchInstalled -> launchExistingTool(backendAction.channelId, toolId, projectPath, false)
                is BackendAction.Install -> installCurrentBuildAndLaunch(
                    toolId = toolId,
                    buildNumber = buildNumber,
                    projectPath = projectPath,
                    freWorkflow = freWorkflow,
                )
                is BackendAction.Update -> updateCurrentBuildAndLaunch(
                    toolId = toolId,
                    buildNumber = buildNumber,
                    projectPath = projectPath,
                    channelId = backendAction.channelId,
                    stopBeforeUpdate = backendAction.stopBeforeUpdate,
                    freWorkflow = freWorkflow,
                )
            }

            // A failed outcome launches no frontend and binds no channel, so a light session
            // started above stays unbound.
            if (backendOutcome is BackendOutcome.Ready) {
                if (freFrontendSession != null) {
                    // Bind the backend channel to the pre-launched light frontend session.
                    freFrontendSession.bindChannel(backendOutcome.channelId)
                } else {
                    // Otherwise there is no light flow. Launch full IDE and bind backend into it.
                    val frontendIde = findOrDownloadFrontend(backendAction.buildNumber, false)
                    // For a reused backend the action's build number is that tool's own build, so
                    // the full frontend fetched above matches the backend rather than the
                    // requested build. The session is bound before the frontend is launched with
                    // its id.
                    val session = sessionManager.createSession(agentClient, environmentName)
                    session.bindChannel(backendOutcome.channelId)
                    launchFrontend(
                        ide = frontendIde,
                        sessionId = session.id,
                        launchPath = null,
                    )
                }
            }

            // Finished carries the action's build number and the ready channel; Failed carries its
            // LaunchError.
            outgoing.send(backendOutcome.toFinishedOrError(toolId, backendAction))
        }
        catch (e: AgentConnectionTerminatedException) {
            // Each catch first rethrows a pending cancellation, so a cancelled run sends no error;
            // any other failure becomes one error response.
            currentCoroutineContext().ensureActive()
            LOG.error("Agent is terminated mid deployment")
            outgoing.send(RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeError(LaunchError.AgentTerminated))
        } catch (workflowException: FrontendDownloadWorkflowException) {
            currentCoroutineContext().ensureActive()
            LOG.error("Failed to download frontend for toolId: $toolId, buildNumber: $buildNumber", workflowException)
            // The response was built when the download failed and already names its error type.
            outgoing.send(workflowException.response)
        } catch (t: Throwable) {
            currentCoroutineContext().ensureActive()
            LOG.error("Failed `prepareAndLaunchIde` for toolId: $toolId, buildNumber: $buildNumber", t)
            outgoing.send(
                RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeError(
                    LaunchError.GenericLaunchError(t.message ?: t::class.java.simpleName)
                )
            )
        }
    }

    /**
     * Joins with exactly one slash: root "/mnt/a/" and path "/proj" give "/mnt/a/proj"; a null or
     * empty path returns the root unchanged.
     */
    private fun joinLaunchPath(root: String, projectPath: String?): String {
        return when {
            projectPath.isNullOrEmpty() -> root
            else -> root.trimEnd('/') + "/" + projectPath.trimStart('/')
        }
    }

    /**
     * Checks a running instance first. Next it checks an installed copy at or above the requested
     * build, then an older installed one, which needs the client's choice. With nothing installed,
     * the build is installed without asking.
     */
    private suspend fun resolveBackendAction(toolId: String, buildNumber: String): BackendAction {
        LOG.info("Checking installed remote IDEs for $toolId $buildNumber.")
        // Only tools with the requested toolId are considered; other tools on the agent are
        // ignored.
        val installedTools = systemApi.listTools().tools.filter { it.toolId == toolId }

        // Running instance is the highest priority decision.
        val runningTool = selectBestTool(installedTools.filter(ToolInfo::isRunning), buildNumber)
        if (runningTool != null) {
            return resolveRunningToolAction(buildNumber, runningTool)
        }

        val installedTool = selectBestTool(installedTools, buildNumber) ?: return BackendAction.Install(buildNumber)

        // When compare ranks the installed build equal to or above the request, that build is
        // launched without a question and keeps its own build number.
        if (BuildNumberUtils.compare(installedTool.buildNumber, buildNumber) >= 0) {
            return BackendAction.LaunchInstalled(
                buildNumber = installedTool.buildNumber,
                channelId = installedTool.channelId,
            )
        }

        // Older and below the new-flow baseline: the client picks update or a fresh install; any
        // other decision string throws, which run reports as a generic error.
        if (!supportsNewFlow(installedTool)) {
            return when (ask(PrepareAndLaunchIdeConsts.SCENARIO_UPDATE_OR_INSTALL, installedTool)) {
                PrepareAndLaunchIdeConsts.DECISION_UPDATE -> BackendAction.Update(buildNumber, installedTool.channelId, false)
                PrepareAndLaunchIdeConsts.DECISION_INSTALL -> BackendAction.Install(buildNumber)
                else -> error("Unsupported decision for update_or_install.")
            }
        }

        // Older but at or above the baseline: the client picks update, or launching the installed
        // build as it is.
        return when (ask(PrepareAndLaunchIdeConsts.SCENARIO_UPDATE_OR_USE, installedTool)) {
            PrepareAndLaunchIdeConsts.DECISION_UPDATE -> BackendAction.Update(buildNumber, installedTool.channelId, false)
            PrepareAndLaunchIdeConsts.DECISION_USE -> BackendAction.LaunchInstalled(
                buildNumber = installedTool.buildNumber,
                channelId = installedTool.channelId,
            )
            else -> error("Unsupported decision for update_or_use.")
        }
    }

    /**
     * A running new-flow backend is reused whatever its build. For an older running one with the
     * same major build, the client can only agree to stop and update it. Otherwise the client may
     * also choose to install the requested build, which leaves the running one untouched.
     */
    private suspend fun resolveRunningToolAction(buildNumber: String, runningTool: ToolInfo): BackendAction {
        if (supportsNewFlow(runningTool)) {
            return BackendAction.UseRunning(
                buildNumber = runningTool.buildNumber,
                channelId = runningTool.channelId,
            )
        }

        if (BuildNumberUtils.sameMajorBuild(runningTool.buildNumber, buildNumber)) {
            return when (ask(PrepareAndLaunchIdeConsts.SCENARIO_ONLY_STOP, runningTool)) {
                PrepareAndLaunchIdeConsts.DECISION_UPDATE -> BackendAction.Update(buildNumber, runningTool.channelId, true)
                else -> error("Unsupported decision for only_stop.")
            }
        }

        return when (ask(PrepareAndLaunchIdeConsts.SCENARIO_STOP_OR_INSTALL, runningTool)) {
            PrepareAndLaunchIdeConsts.DECISION_UPDATE -> BackendAction.Update(buildNumber, runningTool.channelId, true)
            PrepareAndLaunchIdeConsts.DECISION_INSTALL -> BackendAction.Install(buildNumber)
            else -> error("Unsupported decision for stop_or_install.")
        }
    }

    /**
     * Sends the scenario with the tool's display name and build, then waits for the next decision;
     * a closed decision channel or a null decision throws instead of returning.
     */
    private suspend fun ask(scenario: String, remoteTool: ToolInfo): String {
        val ideName = remoteTool.presentableName()
        val buildNumber = remoteTool.buildNumber
        outgoing.send(RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeAsk(scenario, ideName, buildNumber))

        LOG.info("Waiting for a user decision for $ideName $buildNumber.")
        return incoming.receiveCatching().getOrNull()?.decision ?: error("Connection closed while waiting for user decision")
    }

    /**
     * Installs through the streaming API, then launches the channel id reported by the install.
     */
    private suspend fun installCurrentBuildAndLaunch(
        toolId: String,
        buildNumber: String,
        projectPath: String?,
        freWorkflow: Boolean,
    ): BackendOutcome {
        LOG.info("Installing $toolId build $buildNumber")
        return when (val result = sideInstallTool(SideInstallToolRequest(toolId = toolId, buildNumber = buildNumber))) {
            is AgentToolOperationResult.Success -> launchExistingTool(result.channelId, toolId, projectPath, freWorkflow)
            is AgentToolOperationResult.Error -> {
                LOG.error(withStackTrace("Failed to install $toolId build $buildNumber: ${result.failureReason}", result.stacktrace))
                BackendOutcome.Failed(LaunchError.BackendInstallError(result.failureReason))
            }
        }
    }

    private suspend fun updateCurrentBuildAndLaunch(
        toolId: String,
        buildNumber: String,
        projectPath: String?,
        channelId: String,
        stopBeforeUpdate: Boolean,
        freWorkflow: Boolean,
    ): BackendOutcome {
        // Stopping is forced with the timeout above; any result other than StopToolError lets the
        // update go on.
        if (stopBeforeUpdate) {
            LOG.info("Stopping $toolId $buildNumber before update.")
            when (val stopResult = systemApi.stopTool(StopToolRequest {
                this.channelId = channelId
                force = true
                timeoutSeconds = STOP_TIMEOUT_SECONDS
            })) {
                is StopToolError -> {
                    LOG.error(withStackTrace("Failed to stop $toolId $buildNumber: ${stopResult.message}", stopResult.stacktrace))
                    return BackendOutcome.Failed(LaunchError.BackendStopError(stopResult.message))
                }

                else -> Unit
            }
        }

        LOG.info("Updating channel $channelId to $buildNumber")
        // Launches the channel id returned by the update.
        return when (val result = updateTool(UpdateToolRequest(channelId = channelId, buildNumber = buildNumber))) {
            is AgentToolOperationResult.Success -> launchExistingTool(result.channelId, toolId, projectPath, freWorkflow)
            is AgentToolOperationResult.Error -> {
                LOG.error(withStackTrace("Failed to update $toolId to build $buildNumber: ${result.failureReason}", result.stacktrace))
                BackendOutcome.Failed(LaunchError.BackendUpdateError(result.failureReason))
            }
        }
    }

    /**
     * The result holder is handed to the exchange together with this workflow; if it is still null
     * once sideInstallTool returns, the outcome is the closed-stream error.
     */
    private suspend fun sideInstallTool(request: SideInstallToolRequest): AgentToolOperationResult {
        val result = AtomicReference<AgentToolOperationResult?>(null)
        systemWsApi.sideInstallTool(SideInstallToolExchange(request, result, this))
        return result.get() ?: AgentToolOperationResult.closedStream()
    }

    /**
     * Same pattern as sideInstallTool, for updating an existing channel.
     */
    private suspend fun updateTool(request: UpdateToolRequest): AgentToolOperationResult {
        val result = AtomicReference<AgentToolOperationResult?>(null)
        systemWsApi.updateTool(UpdateToolExchange(request, result, this))
        return result.get() ?: AgentToolOperationResult.closedStream()
    }

    /**
     * Forwards every state update to the client and returns on the first finished or error event;
     * if the channel closes first, the loop ends and the result is null.
     */
    internal suspend fun ReceiveChannel<ToolOperationResponse>.awaitFinalToolOperation(): AgentToolOperationResult? {
        for (event in this) {
            when (event) {
                is ToolOperationResponse.ToolOperationStateUpdate -> sendAgentState(event)
                is ToolOperationResponse.ToolOperationFinished -> return AgentToolOperationResult.Success(event.channelId)
                is ToolOperationResponse.ToolOperationError -> {
                    return AgentToolOperationResult.Error(
                        failureReason = event.error,
                        stacktrace = event.stacktrace,
                    )
                }
            }
        }
        return null
    }

    /**
     * Launches in server mode. In the light flow the backend also gets ijLightHost and no project
     * path, since run gives that path to the light frontend instead. A launch response that is
     * neither success nor error throws.
     */
    private suspend fun launchExistingTool(
        channelId: String,
        toolId: String,
        projectPath: String?,
        freWorkflow: Boolean,
    ): BackendOutcome {
        LOG.info("Launching channel $channelId for $toolId")
        return when (val launchResult = systemApi.launchTool(LaunchToolRequest {
            this.channelId = channelId
            this.toolId = toolId
            launchArguments = if (freWorkflow) listOf(SERVER_MODE_COMMAND, IJ_LIGHT_HOST_COMMAND) else listOf(SERVER_MODE_COMMAND)
            this.projectPath = if (freWorkflow) null else projectPath
        })) {
            is LaunchToolSuccess -> BackendOutcome.Ready(channelId)
            is LaunchToolError -> {
                LOG.error(withStackTrace("Failed to launch $toolId: ${launchResult.message}", launchResult.stacktrace))
                BackendOutcome.Failed(LaunchError.BackendLaunchError(launchResult.message))
            }
            else -> error("Unknown launch response type: $launchResult")
        }
    }

    /**
     * Mirrors an agent state update to the client, converting only the channel state.
     */
    internal suspend fun sendAgentState(event: ToolOperationResponse.ToolOperationStateUpdate) {
        outgoing.send(
            RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeStateUpdate(
                channelId = event.channelId,
                toolId = event.toolId,
                version = event.version,
                buildNumber = event.buildNumber,
                channelState = event.state.toRemDevState(),
                progress = event.progress,
            )
        )
    }

    /**
     * Maps state by state; a state with no counterpart is logged and shown as NoMessage rather
     * than failing the operation.
     */
    private fun ChannelStateModel.toRemDevState(): DaemonChannelStateModel {
        return when (this) {
            ChannelStateModel.NoMessage -> DaemonChannelStateModel.NoMessage
            ChannelStateModel.Downloading -> DaemonChannelStateModel.Downloading
            ChannelStateModel.Installing -> DaemonChannelStateModel.Installing
            ChannelStateModel.Restarting -> DaemonChannelStateModel.Restarting
            ChannelStateModel.Configuring -> DaemonChannelStateModel.Configuring
            ChannelStateModel.Verifying -> DaemonChannelStateModel.Verifying
            ChannelStateModel.ApplyingPatches -> DaemonChannelStateModel.ApplyingPatches
            ChannelStateModel.Uninstalling -> DaemonChannelStateModel.Uninstalling
            ChannelStateModel.Unpacking -> DaemonChannelStateModel.Unpacking
            ChannelStateModel.Cancelling -> DaemonChannelStateModel.Cancelling
            else -> {
                LOG.warn("Unknown channel state: $this")
                DaemonChannelStateModel.NoMessage
            }
        }
    }

    /**
     * An exact build match wins even if a higher build exists; otherwise the highest build is
     * chosen, or null for an empty list.
     */
    private fun selectBestTool(tools: List<ToolInfo>, requestedBuild: String): ToolInfo? {
        return tools.firstOrNull {
            BuildNumberUtils.compare(it.buildNumber, requestedBuild) == 0
        } ?: highestBuild(tools)
    }

    /**
     * Equal builds are ordered by channel id string, so of two copies of one build the lexically
     * greater channel id is chosen.
     */
    private fun highestBuild(tools: List<ToolInfo>): ToolInfo? {
        return tools.maxWithOrNull { first, second ->
            BuildNumberUtils.compare(first.buildNumber, second.buildNumber).takeIf { it != 0 }
                ?: first.channelId.compareTo(second.channelId)
        }
    }

    /**
     * Compares only the major build, so any minor part is ignored.
     */
    private fun supportsNewFlow(tool: ToolInfo): Boolean {
        return BuildNumberUtils.majorBuild(tool.buildNumber) >= NEW_FLOW_BASELINE
    }

    /**
     * Uses the tool's name when present, else its id.
     */
    private fun ToolInfo.presentableName(): String {
        return toolName ?: toolId
    }

    /**
     * Appends the agent's stack trace on a new line when there is one.
     */
    private fun withStackTrace(message: String, stacktrace: String?): String {
        if (stacktrace == null) {
            return message
        }

        return "$message\n$stacktrace"
    }

    /**
     * Passes the session id with the jdws: prefix. A launch path selects the light frontend and is
     * passed to it, while null launches the full frontend.
     */
    internal suspend fun launchFrontend(ide: IntellijIde, sessionId: String, launchPath: String?) {
        if (launchPath != null) {
            LOG.info("Launching IJ Light frontend, path: $launchPath")
            invokeIntellijFrontendLaunchLight(ide, launchPath, "jdws:$sessionId")
        }
        else {
            LOG.info("Launching frontend")
            invokeIntellijFrontendLaunch(ide, "jdws:$sessionId")
        }
    }

    /**
     * Runs the lookup and download on the IO dispatcher and suspends the caller until it finishes.
     */
    internal suspend fun findOrDownloadFrontend(
        buildNumber: String,
        isLight: Boolean,
    ): IntellijIde = withContext(
        Dispatchers.IO,
        FindOrDownloadFrontend(buildNumber, isLight, this),
    )

    /**
     * Final result of an install or update stream: the channel to launch, or the agent's failure
     * reason with an optional stack trace.
     */
    internal sealed interface AgentToolOperationResult {
        data class Success(val channelId: String) : AgentToolOperationResult

        data class Error(
            val failureReason: String,
            val stacktrace: String?,
        ) : AgentToolOperationResult

        companion object {
            /**
             * Used when the stream yields no final event, so callers always get a result.
             */
            fun closedStream(): AgentToolOperationResult {
                return Error("Tool operation event stream closed before a final event was received.", stacktrace = null)
            }
        }
    }

    /**
     * Whether the backend ended ready on a channel or failed with a LaunchError.
     */
    private sealed interface BackendOutcome {
        data class Ready(val channelId: String) : BackendOutcome
        data class Failed(val error: LaunchError) : BackendOutcome

        /**
         * Turns the outcome into the final response that run sends, logging it.
         */
        fun toFinishedOrError(toolId: String, action: BackendAction): RemDevPrepareAndLaunchIdeResponse {
            return when (this) {
                is Ready -> {
                    LOG.info("Backend ready for toolId: $toolId, buildNumber: ${action.buildNumber}, channelId: $channelId")
                    RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeFinished(action.buildNumber, channelId)
                }
                is Failed -> {
                    LOG.error("Backend prep failed for toolId: $toolId, buildNumber: ${action.buildNumber}. Reason: ${error}")
                    RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeError(error)
                }
            }
        }
    }

    /**
     * For UseRunning and LaunchInstalled the build number is that of the existing tool; for
     * Install and Update it is the requested build. Either way it is what the final response and
     * the frontend download use.
     */
    private sealed interface BackendAction {
        val buildNumber: String

        data class UseRunning(override val buildNumber: String, val channelId: String) : BackendAction
        data class LaunchInstalled(override val buildNumber: String, val channelId: String) : BackendAction
        data class Install(override val buildNumber: String) : BackendAction
        data class Update(
            override val buildNumber: String,
            val channelId: String,
            val stopBeforeUpdate: Boolean,
        ) : BackendAction
    }

    /**
     * Carries the ready-made error response to the catch in run, which sends it as it is.
     */
    private class FrontendDownloadWorkflowException(
        val response: RemDevPrepareAndLaunchIdeResponse.FrontendDownloadError,
        cause: Throwable?,
    ) : RuntimeException(cause)

    /**
     * Collects the downloader's flow: progress goes to the client as it arrives, and the last
     * Success installation is kept. The catch operator sees only errors from upstream of it. It
     * rethrows a pending cancellation and wraps any other error in a download error. A flow that
     * completes without Success fails with UnexpectedError.
     */
    internal suspend fun downloadFrontend(buildNumber: String): FrontendInstallation {
        var downloadedFrontendInstallation: FrontendInstallation? = null
        frontendDownloader.download(buildNumber)
            .catch { throwable ->
                currentCoroutineContext().ensureActive()
                throw downloadError(buildNumber, throwable)
            }
            .collect { event ->
                when (event) {
                    is FrontendDownloadEvent.Progress -> {
                        sendFrontendDownloadProgress(buildNumber, event)
                    }
                    is FrontendDownloadEvent.Success -> {
                        downloadedFrontendInstallation = event.installation
                    }
                }
            }

        return downloadedFrontendInstallation ?: throw downloadError(buildNumber, FrontendDownloadErrorType.UnexpectedError)
    }

    private suspend fun sendFrontendDownloadProgress(
        buildNumber: String,
        event: FrontendDownloadEvent.Progress,
    ) {
        outgoing.send(
            RemDevPrepareAndLaunchIdeResponse.FrontendDownloadProgress(
                buildNumber = buildNumber,
                step = event.step.toFrontendDownloadProgressStep(),
                progress = event.progress,
            )
        )
    }

    /**
     * Builds the exception that run sends as a FrontendDownloadError for this build.
     */
    private fun downloadError(buildNumber: String, error: FrontendDownloadErrorType, cause: Throwable? = null): Exception {
        return FrontendDownloadWorkflowException(
            response = RemDevPrepareAndLaunchIdeResponse.FrontendDownloadError(
                buildNumber = buildNumber,
                error = error,
            ),
            cause = cause,
        )
    }

    /**
     * Derives the error type from the cause and keeps the cause attached.
     */
    private fun downloadError(buildNumber: String, cause: Throwable): Exception {
        return downloadError(buildNumber, cause.toFrontendDownloadError(), cause)
    }
}
