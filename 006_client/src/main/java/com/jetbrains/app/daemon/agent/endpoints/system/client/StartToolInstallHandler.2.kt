/*
 * Holds one start-tool-install request and, when invoked with an HttpClient, sends it through
 * sendStartToolInstall inside handleExceptions, so the same handler can be run against whichever
 * client is passed.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions

import io.ktor.client.HttpClient

internal class StartToolInstallHandler(
    private val request: StartToolInstallRequest,
) {
    suspend operator fun invoke(httpClient: HttpClient): StartToolOperationResponse = handleExceptions {
        httpClient.sendStartToolInstall(request)
    }
}
