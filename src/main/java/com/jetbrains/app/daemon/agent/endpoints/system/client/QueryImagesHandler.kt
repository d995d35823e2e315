/*
 * Runs queryImagesRequest inside handleExceptions, so an ImagesRequest goes in and an
 * ImagesResponse comes out through the same wrapper the other client handlers use.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import io.ktor.client.HttpClient

internal suspend fun queryImagesHandler(httpClient: HttpClient, request: ImagesRequest): ImagesResponse = handleExceptions {
    queryImagesRequest(httpClient, request)
}
