/*
 * Serves the daemon's SSH HTTP API. installDaemonSshApi maps each POST route to a method of
 * DaemonSshApiServerImpl, decoding the JSON request and encoding the JSON answer. connect stores
 * the connection settings under a new handle and creates that handle's prompt handler.
 * executeCommand looks both up, starts an OpenSSH command and gives the process to the tracker,
 * whose socket paths go back to the client. closeInput, terminateCommand and disconnect act only
 * on what the tracker and the registries hold, so every call for a handle depends on an earlier
 * connect.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.DisconnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandResponse
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.network.PortRange
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.CoroutineScope

/**
 * SSH through the daemon: a client registers a connection, then runs commands on it with the daemon's OpenSSH;
 * prompts and process events go out on the connection's events WebSocket ([DaemonSshWsApiServerImpl]).
 */
class DaemonSshApiServerImpl(
  private val sshConnectionService: SshConnectionService,
  private val promptHandlerRegistry: WebSocketPromptHandlerRegistry,
  private val processTracker: SshProcessTracker,
  private val scope: CoroutineScope,
  private val connectionRegistry: SshConnectionRegistry,
) {
  fun connect(request: ConnectRequest): ConnectResponse {
    // The environment is always an empty map here, whatever else the request carries.
    val connection = connectionRegistry.register(
      ConnectionInfo(
        host = request.host,
        userName = request.userName,
        port = request.port,
        privateKeyPaths = request.privateKeyPaths,
        sshConfigPath = request.sshConfigPath,
        shouldUseSystemConfiguration = request.shouldUseSystemConfiguration,
        shouldUseSystemSshAgent = request.shouldUseSystemSshAgent,
        shouldAskForPassword = request.shouldAskForPassword,
        sshExecutablePath = request.sshExecutablePath,
        environment = emptyMap(),
        connectionTimeoutMillis = request.connectionTimeoutMillis,
      )
    )
    // Created under the same handle and with this object's scope, so executeCommand's
    // promptHandlerRegistry lookup for this handle finds an entry.
    promptHandlerRegistry.create(connection.connectionHandle, scope)
    return ConnectResponse { connectionHandle = connection.connectionHandle }
  }

  suspend fun executeCommand(request: ExecuteCommandRequest): ExecuteCommandResponse {
    val connectionInfo = connectionRegistry[request.connectionHandle].connectionInfo
    // Builds a new config for each command. A given range is rebuilt from its start and end, so
    // start 1080 and end 1090 give PortRange(1080, 1090); otherwise the override stays null.
    val config = ApiOpenSshConfigImpl(request.dynamicForwardingPortRange?.let { PortRange(it.start, it.end) })
    // Connects again for each command with the stored settings and this handle's prompt handler,
    // then starts the command with the request's flags.
    val process = sshConnectionService.connect(config, promptHandlerRegistry[request.connectionHandle], connectionInfo)
      .executeCommand(request.command.toTypedArray(), request.redirectStderrToStdout, request.allocateDynamicProxy, request.allocatePty)
    // Tracking under the handle is what lets closeInput, terminateCommand and disconnect find the
    // process later. The socket paths come from the tracked entry, not from the process.
    val tracked = processTracker.track(request.connectionHandle, process)
    return ExecuteCommandResponse {
      processId = process.id
      stdinStdoutSocketPath = tracked.sockets.stdinStdoutSocketPath
      stderrSocketPath = tracked.sockets.stderrSocketPath
      dynamicProxyPort = process.dynamicForwardingPort
    }
  }

  suspend fun closeInput(request: CloseInputRequest) {
    // The lookup only checks that the process is tracked under this handle; a miss answers 404
    // through NotFoundException. closeInput itself is then keyed by process id alone.
    processTracker[request.connectionHandle, request.processId] ?: throw NotFoundException("Unknown SSH process: ${request.processId}")
    processTracker.closeInput(request.processId)
  }

  fun terminateCommand(request: TerminateCommandRequest): TerminateCommandResponse {
    // Unlike closeInput, a process that is not found is no error here; it only makes success
    // false.
    val tracked = processTracker[request.connectionHandle, request.processId]
    tracked?.process?.close(true)
    return TerminateCommandResponse { success = tracked != null }
  }

  /** Forgets the connection, ending the commands that still run on it. */
  fun disconnect(request: DisconnectRequest) {
    // The steps run in this order, and a failure in one leaves the later ones undone.
    processTracker.forget(request.connectionHandle)
    promptHandlerRegistry.remove(request.connectionHandle)
    connectionRegistry.unregister(request.connectionHandle)
  }
}

/**
 * Registers the five POST routes that DaemonSshApiImpl calls, each decoding its body with
 * receiveJson before calling the api.
 */
fun Route.installDaemonSshApi(api: DaemonSshApiServerImpl) {
  post("/ssh/connect") {
    call.respondJson(api.connect(call.receiveJson(ConnectRequest.serializer())), ConnectResponse.serializer())
  }

  post("/ssh/execute") {
    call.respondJson(api.executeCommand(call.receiveJson(ExecuteCommandRequest.serializer())), ExecuteCommandResponse.serializer())
  }

  post("/ssh/close-input") {
    api.closeInput(call.receiveJson(CloseInputRequest.serializer()))
    // Answers a bare 200 OK, which the client checks only for its status.
    call.respond(HttpStatusCode.OK)
  }

  post("/ssh/terminate") {
    // Answers 200 even when no process matched; the result is carried in success.
    call.respondJson(api.terminateCommand(call.receiveJson(TerminateCommandRequest.serializer())), TerminateCommandResponse.serializer())
  }

  post("/ssh/disconnect") {
    api.disconnect(call.receiveJson(DisconnectRequest.serializer()))
    call.respond(HttpStatusCode.OK)
  }
}
