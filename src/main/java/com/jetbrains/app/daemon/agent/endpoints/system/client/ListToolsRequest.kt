/*
 * Sends a GET to the tools path and decodes the reply as InstalledToolsResponse, passing the
 * response through throwOnError before its body is read.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.InstalledToolsResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

internal suspend fun listToolsRequest(httpClient: HttpClient): InstalledToolsResponse {
    val httpResponse = httpClient.request {
        method = HttpMethod.Get
        url {
            // Only the path is set here, so scheme, host and port come from how httpClient was
            // configured.
            encodedPath = "/tools"
        }
    }
    httpResponse.throwOnError()
    return httpResponse.jsonBody(InstalledToolsResponse.serializer())
}
