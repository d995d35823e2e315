/*
 * Posts a StartToolInstallRequest as JSON to the install path and returns the decoded
 * StartToolOperationResponse, checking the reply with throwOnError before reading it.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

internal suspend fun startToolInstallRequest(
    httpClient: HttpClient,
    request: StartToolInstallRequest,
): StartToolOperationResponse {
    val httpResponse = httpClient.request {
        method = HttpMethod.Post
        url {
            encodedPath = "/tools/install"
        }
        // The body is encoded with StartToolInstallRequest's serializer, so the JSON shape follows
        // that model's fields.
        setJsonBody(request, StartToolInstallRequest.serializer())
    }
    httpResponse.throwOnError()
    // Decoding runs last, so if throwOnError throws, this line is never reached and no body is
    // parsed.
    return httpResponse.jsonBody(StartToolOperationResponse.serializer())
}
