/*
 * Posts a start-install-from-archive request as JSON and returns the decoded
 * StartToolOperationResponse. The handler keeps only the request. On each invocation it builds a
 * fresh call object bound to the client passed in and runs it inside handleExceptions, while the
 * call object does the HTTP work.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallFromArchiveRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationResponse
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

internal class StartToolInstallFromArchiveHandler(
  private val request: StartToolInstallFromArchiveRequest,
) {
  suspend operator fun invoke(httpClient: HttpClient): StartToolOperationResponse = handleExceptions {
    StartToolInstallFromArchiveCall(httpClient, request)()
  }
}

internal class StartToolInstallFromArchiveCall(
  private val httpClient: HttpClient,
  private val request: StartToolInstallFromArchiveRequest,
) {
  suspend operator fun invoke(): StartToolOperationResponse {
    val response = httpClient.request {
      method = HttpMethod.Post
      // Only the path is set in this block; scheme, host and port are not set here.
      url { encodedPath = "/tools/archive/install" }
      setJsonBody(request, StartToolInstallFromArchiveRequest.serializer())
    }
    // This check runs before decoding, so if it throws, the body is never parsed as a
    // StartToolOperationResponse.
    response.throwOnError()
    return response.jsonBody(StartToolOperationResponse.serializer())
  }
}
