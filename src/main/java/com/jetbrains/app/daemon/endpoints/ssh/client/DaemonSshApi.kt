/*
 * Client side of the daemon's SSH HTTP API. Each method posts its request as JSON to a fixed /ssh
 * path and, where it returns a value, decodes the JSON answer into the matching response type.
 * Every call goes through the private post helper, which sets the body and checks the status
 * inside one handleExceptions wrapper. The handle returned by connect is what the later requests
 * carry, and disconnect ends its use on the server.
 */
package com.jetbrains.app.daemon.endpoints.ssh.client

import com.jetbrains.app.daemon.endpoints.runtime.client.handleExceptions
import com.jetbrains.app.daemon.endpoints.runtime.client.jsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.setJsonBody
import com.jetbrains.app.daemon.endpoints.runtime.client.throwOnError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.DisconnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.KSerializer

/** Client for the daemon's SSH service. */
interface DaemonSshApi {
  /**
   * The server only records the settings under a new handle and creates a prompt handler for it;
   * commands run later through executeCommand.
   */
  suspend fun connect(request: ConnectRequest): ConnectResponse

  suspend fun executeCommand(request: ExecuteCommandRequest): ExecuteCommandResponse

  suspend fun closeInput(request: CloseInputRequest)

  /**
   * The server answers with success false, rather than an error, when the handle and process id
   * match no tracked process.
   */
  suspend fun terminateCommand(request: TerminateCommandRequest): TerminateCommandResponse

  suspend fun disconnect(request: DisconnectRequest)
}

/** Obtains the client of the daemon's SSH service over this client of the daemon's API. */
fun HttpClient.daemonSshApi(): DaemonSshApi = DaemonSshApiImpl(this)

/**
 * Holds no state but the client; its paths are the ones installDaemonSshApi registers.
 */
internal class DaemonSshApiImpl(private val client: HttpClient) : DaemonSshApi {
  override suspend fun connect(request: ConnectRequest): ConnectResponse =
    post("/ssh/connect", request, ConnectRequest.serializer()).jsonBody(ConnectResponse.serializer())

  override suspend fun executeCommand(request: ExecuteCommandRequest): ExecuteCommandResponse =
    post("/ssh/execute", request, ExecuteCommandRequest.serializer()).jsonBody(ExecuteCommandResponse.serializer())

  // Any answer body is discarded; returning normally means the status check passed.
  override suspend fun closeInput(request: CloseInputRequest) {
    post("/ssh/close-input", request, CloseInputRequest.serializer())
  }

  override suspend fun terminateCommand(request: TerminateCommandRequest): TerminateCommandResponse =
    post("/ssh/terminate", request, TerminateCommandRequest.serializer()).jsonBody(TerminateCommandResponse.serializer())

  override suspend fun disconnect(request: DisconnectRequest) {
    post("/ssh/disconnect", request, DisconnectRequest.serializer())
  }

  /** Any failure, an answer other than 2xx included, throws DaemonRequestException. */
  private suspend fun <T> post(path: String, request: T, serializer: KSerializer<T>): HttpResponse =
    handleExceptions {
      // throwOnError runs inside handleExceptions, so an error status and a transport failure
      // leave through the same wrapper; also passes the response on unchanged for jsonBody.
      client.post(path) { setJsonBody(request, serializer) }.also { it.throwOnError() }
    }
}
