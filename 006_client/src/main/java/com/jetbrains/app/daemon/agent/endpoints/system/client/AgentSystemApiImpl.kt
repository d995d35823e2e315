/*
 * Client for the agent's system endpoints. Each suspend method builds a request on the injected
 * Ktor HttpClient, sends it, checks the reply with throwOnError and, where a result is expected,
 * decodes the JSON body with the matching serializer. Every call runs inside handleExceptions, so
 * failures from sending, checking or decoding pass through it.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StopToolResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.UpdateSettingsRequest
import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareRequest
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

/** Implementation that makes HTTP requests to the provided HTTP client */
class AgentSystemApiImpl(private val httpClient: HttpClient) {

  /**
   * A GET request with no body; the reply body is read as a StatusResponse.
   */
  suspend fun status(): StatusResponse =
      handleExceptions {
        val statement =
            httpClient.prepareRequest {
              method = io.ktor.http.HttpMethod.Get
              url { encodedPath = "/status" }
            }

        val response = statement.execute()
        // The status is checked before the body is decoded, so decoding only runs after
        // throwOnError has returned.
        response.throwOnError()

        response.jsonBody(StatusResponse.serializer())
      }
  suspend fun stopTool(request: StopToolRequest): StopToolResponse =
      handleExceptions {
        val statement =
            httpClient.prepareRequest {
              method = HttpMethod.Post
              url { encodedPath = "/tools/stop" }
              // The request object is encoded as the JSON body with its own serializer.
              setJsonBody(request, StopToolRequest.serializer())
            }

        val response = statement.execute()
        response.throwOnError()

        response.jsonBody(StopToolResponse.serializer())
      }
  /**
   * The reply body is never read. The call returns Unit once throwOnError has returned without
   * throwing.
   */
  suspend fun updateSettings(request: UpdateSettingsRequest): Unit =
      handleExceptions {
        val statement =
            httpClient.prepareRequest {
              method = HttpMethod.Post
              url { encodedPath = "/updateSettings" }
              setJsonBody(request, UpdateSettingsRequest.serializer())
            }

        val response = statement.execute()
        response.throwOnError()
      }
}
