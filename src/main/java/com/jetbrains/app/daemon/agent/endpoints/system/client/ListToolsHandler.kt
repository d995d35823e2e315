/*
 * Fetches the installed-tools list by calling listToolsRequest inside handleExceptions, so callers
 * go through the shared wrapper.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.InstalledToolsResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import io.ktor.client.HttpClient

internal suspend fun listToolsHandler(httpClient: HttpClient): InstalledToolsResponse = handleExceptions {
    listToolsRequest(httpClient)
}
