package com.jetbrains.app.ssh

import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * A command run on a remote host through SSH.
 */
interface SshProcess {
  val id: String
  val command: Array<String>

  /** The local port of the SOCKS proxy opened for this process, if any. */
  val dynamicForwardingPort: Int?

  val isFinished: Boolean

  /** The SSH errors seen so far. */
  val errors: StateFlow<List<SshError>>

  /** Awaits the end of the process and returns its exit code. */
  suspend fun awaitFinished(): Int

  /** Awaits the end of the process and returns all the SSH errors seen. */
  suspend fun awaitErrors(): List<SshError> {
    awaitFinished()
    return errors.value
  }

  fun consumeInput(input: InputStream)

  fun consumeInput(array: ByteArray)

  suspend fun closeInput()

  /** The lines of stdout, from the first one, completed when the stream ends. */
  suspend fun getOutput(): Flow<String>

  /** The lines of stderr, from the first one, completed when the stream ends. */
  suspend fun getErrorOutput(): Flow<String>

  fun close(forcefully: Boolean)
}
