/*
 * Posts an ImagesRequest as JSON to the image query path and decodes the reply as ImagesResponse,
 * reading no body until throwOnError has returned.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

internal suspend fun queryImagesRequest(httpClient: HttpClient, request: ImagesRequest): ImagesResponse {
    val httpResponse = httpClient.request {
        // POST is used so the query can travel as a JSON body instead of in the URL.
        method = HttpMethod.Post
        url {
            encodedPath = "/data/images/query"
        }
        setJsonBody(request, ImagesRequest.serializer())
    }
    httpResponse.throwOnError()
    // Decoding runs last, so if throwOnError throws, no body is parsed.
    return httpResponse.jsonBody(ImagesResponse.serializer())
}
