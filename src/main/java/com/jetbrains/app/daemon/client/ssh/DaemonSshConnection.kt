package com.jetbrains.app.daemon.client.ssh

import com.jetbrains.app.daemon.endpoints.ssh.client.DaemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.client.daemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.client.ws.DaemonSshWsApi
import com.jetbrains.app.daemon.endpoints.ssh.client.ws.daemonSshWsApi
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.DisconnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.network.PortRange
import com.jetbrains.app.ssh.SshConnection
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A connection to a remote host through the daemon: the daemon's OpenSSH runs the commands, their streams come
 * through Unix sockets, and their errors and exit codes and the SSH prompts through the connection's events
 * WebSocket, which [scope] keeps open until [close]; [promptEventHandler] answers the prompts.
 */
class DaemonSshConnection private constructor(
  private val logger: Logger,
  private val sshApi: DaemonSshApi,
  private val sshWsApi: DaemonSshWsApi,
  val connectionHandle: String,
  internal val promptEventHandler: PromptEventHandler,
  private val dynamicForwardingPortRange: PortRange?,
  scope: CoroutineScope,
) : SshConnection {
  override val sshConnectionId: SshConnectionId = SshConnectionId(connectionHandle)

  private val processes = HashMap<String, DaemonSshProcess>()

  // Events of a process whose execute call has not returned yet
  private val earlyEvents = HashMap<String, MutableList<ProcessEvent>>()

  private val subscription: Job = subscribeToSshMessages(scope)

  private fun subscribeToSshMessages(scope: CoroutineScope): Job = scope.launch {
    sshWsApi.sshEvents(connectionHandle, DaemonSshConnectionEventRouter(this@DaemonSshConnection))
  }

  internal fun handleProcessEvent(event: ProcessEvent) {
    synchronized(processes) {
      val process = processes[event.processId]
      if (process == null) {
        earlyEvents.getOrPut(event.processId, ::mutableListOf).add(event)
        return
      }
      process.handleProcessEvent(event)
      if (event is ProcessEvent.ProcessExited) processes.remove(event.processId)
    }
  }

  override suspend fun executeCommand(
    command: Array<String>,
    redirectStderrToStdout: Boolean,
    allocateDynamicProxy: Boolean,
    allocatePty: Boolean,
  ): DaemonSshProcess {
    val response = sshApi.executeCommand(ExecuteCommandRequest {
      connectionHandle = this@DaemonSshConnection.connectionHandle
      this.command = command.toList()
      this.redirectStderrToStdout = redirectStderrToStdout
      this.allocateDynamicProxy = allocateDynamicProxy
      this.allocatePty = allocatePty
      dynamicForwardingPortRange = this@DaemonSshConnection.dynamicForwardingPortRange?.toModel()
    })
    val process = withContext(Dispatchers.IO) {
      DaemonSshProcess(
        logger,
        sshApi,
        response.processId,
        connectionHandle,
        command,
        response.stdinStdoutSocketPath,
        response.stderrSocketPath,
        response.dynamicProxyPort,
      )
    }
    synchronized(processes) {
      processes[process.id] = process
      earlyEvents.remove(process.id)?.forEach(::handleProcessEvent)
    }
    return process
  }

  /** Closes the events WebSocket and lets the daemon forget the connection, ending its commands that still run. */
  suspend fun close() {
    subscription.cancel()
    runCatching { sshApi.disconnect(DisconnectRequest { connectionHandle = this@DaemonSshConnection.connectionHandle }) }
      .onFailure { logger.warn("Failed to disconnect $connectionHandle", it) }
  }

  companion object {
    /**
     * Registers the connection [request] with the daemon that [httpClient] reaches (the client's `apiHttpClient`);
     * a SOCKS proxy of a command takes a port in [dynamicForwardingPortRange] (the daemon's default range when null).
     */
    suspend fun connect(
      httpClient: HttpClient,
      request: ConnectRequest,
      promptEventHandler: PromptEventHandler,
      scope: CoroutineScope,
      dynamicForwardingPortRange: PortRange? = null,
      logger: Logger = Logger.tag("DaemonSshConnection"),
    ): DaemonSshConnection {
      val sshApi = httpClient.daemonSshApi()
      val response = sshApi.connect(request)
      return DaemonSshConnection(
        logger, sshApi, httpClient.daemonSshWsApi(), response.connectionHandle, promptEventHandler, dynamicForwardingPortRange, scope,
      )
    }
  }
}

internal fun PortRange.toModel(): com.jetbrains.app.daemon.endpoints.ssh.shared.model.PortRange {
    return com.jetbrains.app.daemon.endpoints.ssh.shared.model.PortRange {
        start = this@toModel.start
        end = this@toModel.end
    }
}
