package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.ssh.SshProcess
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

private val LOG = Logger.tag("ProcessSocketManager")

/** How long closing the input waits for the client's socket to deliver what was written before its half close. */
private val INPUT_DRAIN_TIMEOUT = 5.seconds

/** The Unix sockets of one process: stdin and stdout on the first, stderr on the second. */
class ProcessSockets(val stdinStdoutSocketPath: String, val stderrSocketPath: String)

/**
 * Serves the streams of SSH processes on Unix sockets, one client each: stdout and stderr lines from the first one
 * (what came before the client connected included), stdin bytes as they come; the client's half close of the first
 * socket ends the process's input. The sockets close once the process ended and its output was sent.
 */
class ProcessSocketManager(private val scope: CoroutineScope) {
  private class Entry(
    val process: SshProcess,
    val servers: List<ServerSocketChannel>,
    val paths: List<Path>,
    val inputClosed: CompletableDeferred<Unit> = CompletableDeferred(),
  )

  private val entries = ConcurrentHashMap<String, Entry>()
  private val counter = AtomicInteger()

  fun open(processId: String, process: SshProcess): ProcessSockets {
    val n = counter.incrementAndGet()
    val paths = listOf("io", "err").map { DaemonSocket.getSuitableSocketPath("jbds-ssh$n-$it") }
    val servers = paths.map { path ->
      Files.deleteIfExists(path)
      ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
    }
    val entry = Entry(process, servers, paths)
    entries[processId] = entry
    val job = scope.launch(Dispatchers.IO) {
      launch {
        accept(entry, 0)?.use { channel ->
          launch { pumpInput(channel, entry) }
          passOutput(channel, process.id) {
            process.getOutput().collect { channel.writeLine(it) }
            channel.shutdownOutput()
          }
          process.awaitFinished()
        }
      }
      launch {
        accept(entry, 1)?.use { channel -> passOutput(channel, process.id) { process.getErrorOutput().collect { channel.writeLine(it) } } }
      }
    }
    job.invokeOnCompletion { close(processId) }
    return ProcessSockets(paths[0].toString(), paths[1].toString())
  }

  /** Ends the input of [processId] once its socket delivered what the client wrote. */
  suspend fun closeInput(processId: String) {
    val entry = entries[processId] ?: return
    withTimeoutOrNull(INPUT_DRAIN_TIMEOUT) { entry.inputClosed.await() }
    entry.process.closeInput()
  }

  /** Stops serving [processId]: a socket no client took is closed and removed. */
  fun close(processId: String) {
    val entry = entries.remove(processId) ?: return
    entry.servers.forEach { runCatching { it.close() } }
    entry.paths.forEach { Files.deleteIfExists(it) }
  }

  /** Waits for the client of socket [index]; cancelling the wait closes the socket (null then). */
  private suspend fun accept(entry: Entry, index: Int): SocketChannel? =
    try {
      runInterruptible { entry.servers[index].accept() }.also {
        entry.servers[index].close()
        Files.deleteIfExists(entry.paths[index])
      }
    } catch (_: IOException) {
      null
    }

  private suspend fun pumpInput(channel: SocketChannel, entry: Entry) {
    val buffer = ByteBuffer.allocate(16384)
    try {
      while (channel.read(buffer.clear()) >= 0) {
        entry.process.consumeInput(buffer.array().copyOf(buffer.position()))
      }
      entry.process.closeInput()
    } catch (e: IOException) {
      if (channel.isOpen) LOG.warn("Failed to pass the input of ${entry.process.id}", e)
    } finally {
      entry.inputClosed.complete(Unit)
    }
  }

  private suspend fun passOutput(channel: SocketChannel, processId: String, block: suspend () -> Unit) {
    try {
      block()
    } catch (e: IOException) {
      LOG.warn("Failed to pass the output of $processId", e)
    }
  }

  private fun SocketChannel.writeLine(line: String) {
    val buffer = ByteBuffer.wrap("$line\n".toByteArray())
    while (buffer.hasRemaining()) write(buffer)
  }
}
