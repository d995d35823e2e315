/*
 * Implements AgentSystemApi by handing each call to AgentClient.executeRequest, which supplies an
 * HTTP client to a block that performs one request and yields its result. Most calls reuse shared
 * request blocks such as listToolsHandler or stopToolBlock, passing the request object through
 * unchanged. The archive cleanup and tool launch calls build their request inline: a JSON POST to
 * a fixed path, a status check, then decoding of the JSON reply with the matching serializer. The
 * class keeps no state beyond the client, so calls are independent and may run in any order.
 *
 * Client for the agent's system endpoints. Each suspend method builds a request on the Ktor
 * HttpClient that AgentClient supplies, sends it, checks the reply with throwOnError and, where a result is expected,
 * decodes the JSON body with the matching serializer. Every call runs inside handleExceptions, so
 * failures from sending, checking or decoding pass through it.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.client

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.DeleteTemporaryToolArchiveRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.DeleteTemporaryToolArchiveResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.ImagesResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.InstalledToolsResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.LaunchToolResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallFromArchiveRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolInstallRequest
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolOperationResponse
import com.jetbrains.app.daemon.agent.endpoints.system.shared.model.StartToolUpdateRequest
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
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.encodedPath

/**
 * Holds only the client; connecting and running every request is left to it.
 */
class AgentSystemApiImpl(private val client: AgentClient) : AgentSystemApi {
  override suspend fun listTools(): InstalledToolsResponse =
    client.executeRequest { listToolsHandler(it) }

  override suspend fun startToolInstall(request: StartToolInstallRequest): StartToolOperationResponse =
    client.executeRequest { StartToolInstallHandler(request)(it) }

  override suspend fun startToolInstallFromArchive(request: StartToolInstallFromArchiveRequest): StartToolOperationResponse =
    client.executeRequest { StartToolInstallFromArchiveHandler(request)(it) }

  /**
   * The whole exchange runs inside handleExceptions, so failures from sending, from the status
   * check or from decoding all pass through the same handling.
   */
  override suspend fun deleteTemporaryToolArchive(request: DeleteTemporaryToolArchiveRequest): DeleteTemporaryToolArchiveResponse =
    client.executeRequest { httpClient ->
      handleExceptions {
        // Only the method, path and body are set in this block; scheme, host and port are not.
        val httpResponse = httpClient.request {
          method = HttpMethod.Post
          url {
            // The path is assigned as already encoded, so it is used without further escaping.
            encodedPath = "/tools/archive/cleanup"
          }
          setJsonBody(request, DeleteTemporaryToolArchiveRequest.serializer())
        }
        // Checking the status before decoding means an error reply goes through throwOnError
        // instead of being read as a cleanup response.
        httpResponse.throwOnError()
        httpResponse.jsonBody(DeleteTemporaryToolArchiveResponse.serializer())
      }
    }

  override suspend fun startToolUpdate(request: StartToolUpdateRequest): StartToolOperationResponse =
    client.executeRequest { StartToolUpdateHandler(request)(it) }

  override suspend fun status(): StatusResponse =
    client.executeRequest { statusBlock(it) }

  override suspend fun queryImages(request: ImagesRequest): ImagesResponse =
    client.executeRequest { queryImagesHandler(it, request) }

  /**
   * Block braces rather than an expression body make this function return Unit, discarding
   * whatever executeRequest yields.
   */
  override suspend fun updateSettings(request: UpdateSettingsRequest) {
    client.executeRequest { updateSettingsBlock(it, request) }
  }

  override suspend fun launchTool(request: LaunchToolRequest): LaunchToolResponse =
    client.executeRequest { httpClient ->
      handleExceptions {
        // Same shape as the archive cleanup call, differing only in the path and in the request
        // and response serializers.
        val httpResponse = httpClient.request {
          method = HttpMethod.Post
          url {
            encodedPath = "/tools/launch"
          }
          setJsonBody(request, LaunchToolRequest.serializer())
        }
        httpResponse.throwOnError()
        httpResponse.jsonBody(LaunchToolResponse.serializer())
      }
    }

  override suspend fun stopTool(request: StopToolRequest): StopToolResponse =
    client.executeRequest { stopToolBlock(it, request) }

  // The requests below are made on the HTTP client that AgentClient.executeRequest provides.

  /**
   * A GET request with no body; the reply body is read as a StatusResponse.
   */
  private suspend fun statusBlock(httpClient: HttpClient): StatusResponse =
      handleExceptions {
        val statement =
            httpClient.prepareRequest {
              method = HttpMethod.Get
              url { encodedPath = "/status" }
            }

        val response = statement.execute()
        // The status is checked before the body is decoded, so decoding only runs after
        // throwOnError has returned.
        response.throwOnError()

        response.jsonBody(StatusResponse.serializer())
      }
  private suspend fun stopToolBlock(httpClient: HttpClient, request: StopToolRequest): StopToolResponse =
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
  private suspend fun updateSettingsBlock(httpClient: HttpClient, request: UpdateSettingsRequest): Unit =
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
