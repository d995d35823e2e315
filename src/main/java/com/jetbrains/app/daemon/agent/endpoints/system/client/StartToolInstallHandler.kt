/*
 * Starts a tool install by calling startToolInstallRequest inside handleExceptions, the same
 * wrapper the list and image handlers use, and returns its StartToolOperationResponse.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import io.ktor.client.HttpClient

internal suspend fun startToolInstallHandler(httpClient: HttpClient, request: StartToolInstallRequest): StartToolOperationResponse = handleExceptions {
    startToolInstallRequest(httpClient, request)
}

internal class StartToolInstallHandler(
    private val request: StartToolInstallRequest,
) {
    suspend operator fun invoke(httpClient: HttpClient): StartToolOperationResponse = handleExceptions {
        startToolInstallRequest(httpClient, request)
    }
}
