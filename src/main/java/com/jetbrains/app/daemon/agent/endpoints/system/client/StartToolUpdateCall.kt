/*
 * Posts a start-tool-update request as JSON to /tools/update and returns the decoded
 * StartToolOperationResponse. The handler stores only the request. Each invocation creates a call
 * bound to the given client and runs it inside handleExceptions.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolUpdateRequest
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

internal class StartToolUpdateHandler(
  private val request: StartToolUpdateRequest,
) {
  suspend operator fun invoke(httpClient: HttpClient): StartToolOperationResponse = handleExceptions {
    // A new call object is made on every invocation, so one handler can be reused across clients
    // without keeping any state between sends.
    StartToolUpdateCall(httpClient, request)()
  }
}

internal class StartToolUpdateCall(
  private val httpClient: HttpClient,
  private val request: StartToolUpdateRequest,
) {
  suspend operator fun invoke(): StartToolOperationResponse {
    val response = httpClient.request {
      method = HttpMethod.Post
      url { encodedPath = "/tools/update" }
      setJsonBody(request, StartToolUpdateRequest.serializer())
    }
    // This check comes before jsonBody, so a throw here skips decoding the response.
    response.throwOnError()
    return response.jsonBody(StartToolOperationResponse.serializer())
  }
}
