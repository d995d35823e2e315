package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshError as WsSshError
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.ssh.SshError
import com.jetbrains.app.ssh.SshProcess
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private val LOG = Logger.tag("SshProcessTracker")

/**
 * The ssh processes the daemon runs for clients, by process id: it serves their streams through
 * [processSocketManager], records each one in the database while it runs, and turns its errors and exit into
 * [ProcessEvent]s for the connection's events WebSocket.
 */
class SshProcessTracker(private val processSocketManager: ProcessSocketManager, private val scope: CoroutineScope) {
  class TrackedProcess(val connectionHandle: String, val process: SshProcess, val sockets: ProcessSockets)

  private val processes = MutableStateFlow<Map<String, TrackedProcess>>(emptyMap())

  suspend fun track(connectionHandle: String, process: OpenSshProcess): TrackedProcess {
    val tracked = TrackedProcess(connectionHandle, process, processSocketManager.open(process.id, process))
    val record = change {
      SshCommandRecordEntity.create(process.id, process.pid, process.startInstant?.toEpochMilliseconds(), process.command.joinToString(" "))
    }
    processes.update { it + (process.id to tracked) }
    scope.launch {
      process.awaitFinished()
      change { record.delete() }
    }
    return tracked
  }

  /** The process [processId] of [connectionHandle], while it is tracked. */
  operator fun get(connectionHandle: String, processId: String): TrackedProcess? =
    processes.value[processId]?.takeIf { it.connectionHandle == connectionHandle }

  suspend fun closeInput(processId: String) = processSocketManager.closeInput(processId)

  /** Stops tracking the processes of [connectionHandle], ending those that still run. */
  fun forget(connectionHandle: String) {
    val gone = processes.value.values.filter { it.connectionHandle == connectionHandle }
    processes.update { it - gone.map { p -> p.process.id }.toSet() }
    gone.forEach {
      if (!it.process.isFinished) it.process.close(true)
      processSocketManager.close(it.process.id)
    }
  }

  /**
   * The errors and the exit of each process of [connectionHandle], of those already running too; a process is
   * no longer tracked once its exit was sent.
   */
  fun processEvents(connectionHandle: String): Flow<ProcessEvent> = channelFlow {
    val started = HashSet<String>()
    processes.collect { current ->
      current.values.filter { it.connectionHandle == connectionHandle && started.add(it.process.id) }.forEach {
        launch { sendEvents(it.process) }
      }
    }
  }

  private suspend fun ProducerScope<ProcessEvent>.sendEvents(process: SshProcess) {
    var sent = 0
    suspend fun sendErrors(errors: List<SshError>) {
      while (sent < errors.size) send(ProcessEvent.ErrorEvent(process.id, errors[sent++].toWs()))
    }
    val live = launch { process.errors.collect { sendErrors(it) } }
    val exitCode = process.awaitFinished()
    val errors = process.awaitErrors()
    live.cancelAndJoin()
    sendErrors(errors)
    send(ProcessEvent.ProcessExited(process.id, exitCode))
    processes.update { it - process.id }
  }

  /**
   * Ends the ssh processes that a daemon before this one left running (the pid and start time of a record match
   * a live process), and drops their records.
   */
  suspend fun reconcileSshCommandRecords() {
    val records = SshCommandRecordEntity.all()
    for (record in records) {
      val handle = ProcessHandle.of(record.pid).orElse(null)
      val start = handle?.info()?.startInstant()?.orElse(null)?.toEpochMilli()
      if (handle != null && handle.isAlive && record.startEpochMillis != null && start == record.startEpochMillis) {
        LOG.info("Ending ssh process ${record.pid} left running: ${record.command}")
        if (!handle.destroy()) LOG.warn("Failed to end ssh process ${record.pid}")
      }
    }
    if (records.isNotEmpty()) change { records.forEach { it.delete() } }
  }
}

internal fun SshError.toWs(): WsSshError =
  when (this) {
    SshError.AuthenticationError -> WsSshError.AuthenticationError
    SshError.ConnectionRefused -> WsSshError.ConnectionRefused
    SshError.ConnectionTimeout -> WsSshError.ConnectionTimeout
    SshError.ForwardingProhibited -> WsSshError.ForwardingProhibited
    SshError.HostUnreachable -> WsSshError.HostUnreachable
    is SshError.HostKeyVerificationFailed -> WsSshError.HostKeyVerificationFailed(host)
    is SshError.InaccessibleFile -> WsSshError.InaccessibleFile(fileType, path, reason)
    is SshError.SshAgentConflict -> WsSshError.SshAgentConflict(identityAgentPath, sshAuthSock)
    is SshError.TooWidePermissions -> WsSshError.TooWidePermissions(keyPath)
    is SshError.UnresolvedHostname -> WsSshError.UnresolvedHostname(hostname, reason)
    SshError.NoRouteToHost, is SshError.KeyPermissionDenied, is SshError.ProxyCommandFailed -> WsSshError.UnknownError
  }
