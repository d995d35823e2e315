/*
 * Wraps one command that the daemon runs over SSH. Building it connects to two Unix domain
 * sockets, one for stdin and stdout and one for stderr, and wraps each read side in a repeatable
 * flow on GlobalScope. Errors and the exit code do not come through the sockets: the owning
 * connection passes them to handleProcessEvent, which adds errors to a state flow and completes
 * the exit deferred. closeInput half-closes the socket and then tells the daemon, while close asks
 * the daemon to terminate the command and blocks until it answers.
 */
package com.jetbrains.app.daemon.client.ssh

import com.jetbrains.app.daemon.endpoints.ssh.client.DaemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.app.ssh.SshError
import com.jetbrains.app.ssh.SshProcess
import com.jetbrains.app.ssh.util.InputStreamRepeatableFlow
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@OptIn(DelicateCoroutinesApi::class)
class DaemonSshProcess(
  private val logger: Logger,
  private val sshApi: DaemonSshApi,
  override val id: String,
  private val connectionHandle: String,
  override val command: Array<String>,
  private val stdinStdoutSocketPath: String,
  private val stderrSocketPath: String,
  private val dynamicProxyPort: Int?,
) : SshProcess {
  private val errorsState = MutableStateFlow<List<SshError>>(emptyList())
  private val exitCodeDeferred = CompletableDeferred<Int>()

  /**
   * Both sockets connect in blocking mode while the object is built, so a bad socket path makes
   * the constructor throw; the connection builds it on Dispatchers.IO.
   */
  private val stdinStdoutSocket = connectToSocket(stdinStdoutSocketPath)
  private val stderrSocket = connectToSocket(stderrSocketPath)

  private val stdout = InputStreamRepeatableFlow(GlobalScope, "$id stdout", Channels.newInputStream(stdinStdoutSocket))
  private val stderr = InputStreamRepeatableFlow(GlobalScope, "$id stderr", Channels.newInputStream(stderrSocket))

  // Writes straight to the channel: the stream of Channels.newOutputStream would wait for the lock that the
  // stdout reader holds on the channel while it waits for output.
  private val os = object : OutputStream() {
    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

    override fun write(b: ByteArray, off: Int, len: Int) {
      // The buffer is a view of b from off to off + len, and a channel write may take only part of
      // it, so the loop repeats until nothing remains.
      val buffer = ByteBuffer.wrap(b, off, len)
      while (buffer.hasRemaining()) stdinStdoutSocket.write(buffer)
    }
  }

  fun handleProcessEvent(event: ProcessEvent) {
    when (event) {
      is ProcessEvent.ErrorEvent -> {
        // Error events that toInternal maps to null are only logged and never reach errors.
        event.error.toInternal()?.also { error ->
          errorsState.update { it + error }
        } ?: error(logger, "Received unknown error event: $event")
      }
      is ProcessEvent.ProcessExited -> {
        // complete ignores any later call, so a second exit event cannot change the first exit
        // code.
        exitCodeDeferred.complete(event.exitCode)
      }
    }
  }

  private fun connectToSocket(path: String): SocketChannel {
    return SocketChannel.open(StandardProtocolFamily.UNIX).apply {
      configureBlocking(true)
      connect(UnixDomainSocketAddress.of(path))
      // A blocking connect returns only once connected or throws, so this loop ends at once.
      while (!isConnected) finishConnect()
    }
  }

  /**
   * This turns true when the exit event arrives, and awaitFinished suspends until then.
   */
  override val isFinished: Boolean
    get() = exitCodeDeferred.isCompleted

  override suspend fun awaitFinished(): Int {
    return exitCodeDeferred.await()
  }

  override fun consumeInput(input: InputStream) {
    // This copies the whole stream on the calling thread and returns only when input reaches its
    // end.
    input.transferTo(os)
  }

  override fun consumeInput(array: ByteArray) {
    os.write(array)
    os.flush()
  }

  override suspend fun closeInput() {
    // A failed shutdown, such as on a socket that is already closed, is dropped, so the daemon is
    // still asked to close input.
    runCatching {
      stdinStdoutSocket.shutdownOutput()
    }
    sshApi.closeInput(CloseInputRequest {
      this.processId = id
      this.connectionHandle = this@DaemonSshProcess.connectionHandle
    })
  }

  override suspend fun getOutput(): Flow<String> {
    return stdout.flow
  }

  override suspend fun getErrorOutput(): Flow<String> {
    return stderr.flow
  }

  override fun close(forcefully: Boolean) {
    // runBlocking holds the calling thread until the daemon answers; a failed request throws out
    // of close.
    runBlocking {
      val response = sshApi.terminateCommand(TerminateCommandRequest {
        this.processId = id
        this.connectionHandle = this@DaemonSshProcess.connectionHandle
      })
      if (response.success) {
        info(logger, "SSH process $id terminated")
      }
      else {
        warn(logger, "SSH process $id failed to terminate")
      }
    }
  }

  override val dynamicForwardingPort: Int?
    get() = dynamicProxyPort

  override val errors: StateFlow<List<SshError>>
    get() = errorsState.asStateFlow()
}
