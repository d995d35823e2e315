/*
 * Declares the suspending contract for talking to an agent's system endpoints. It covers reading
 * status, installed tools and images, changing settings, and starting, launching, stopping and
 * cleaning up tools. Each call takes at most one request model and returns a model from the shared
 * model package, so callers and implementations exchange the same types.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.DeleteTemporaryToolArchiveRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.DeleteTemporaryToolArchiveResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.InstalledToolsResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallFromArchiveRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolUpdateRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.UpdateSettingsRequest
import com.jetbrains.app.daemon.agent.client.AgentClient

/**
 * Every member is suspend, so it must be called from a coroutine or another suspending function.
 */
interface AgentSystemApi {
    suspend fun status(): StatusResponse
    suspend fun listTools(): InstalledToolsResponse
    /**
     * There is no response model, so the only result a caller sees is the call returning.
     */
    suspend fun updateSettings(request: UpdateSettingsRequest)
    suspend fun queryImages(request: ImagesRequest): ImagesResponse
    /**
     * The three start calls share one response type, so callers can handle a fresh install, an
     * install from an archive and an update in the same way.
     */
    suspend fun startToolInstall(request: StartToolInstallRequest): StartToolOperationResponse
    suspend fun startToolInstallFromArchive(request: StartToolInstallFromArchiveRequest): StartToolOperationResponse
    suspend fun startToolUpdate(request: StartToolUpdateRequest): StartToolOperationResponse
    suspend fun launchTool(request: LaunchToolRequest): LaunchToolResponse
    suspend fun stopTool(request: StopToolRequest): StopToolResponse
    suspend fun deleteTemporaryToolArchive(request: DeleteTemporaryToolArchiveRequest): DeleteTemporaryToolArchiveResponse
}

/**
 * Obtains client for interacting with the agent's system service.
 */
fun AgentClient.agentSystemApi(): AgentSystemApi {
  return AgentSystemApiImpl(this)
}
