package com.jetbrains.app.network

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Finds a free port in a range and keeps it reserved (for this process) until [Port.release],
 * so two callers don't get the same port before either binds it.
 */
object AvailablePortFinder {
  private val mutex = Mutex()
  private val reserved = mutableSetOf<Int>()

  class Port internal constructor(val port: Int) {
    suspend fun release() {
      mutex.withLock { reserved.remove(port) }
    }
  }

  /** @throws IllegalStateException when no port of [range] is free */
  suspend fun getNextAvailable(address: InetAddress, range: PortRange): Port = withContext(Dispatchers.IO) {
    mutex.withLock {
      val size = range.end - range.start + 1
      val offset = (0 until size).random()
      for (i in 0 until size) {
        val port = range.start + (offset + i) % size
        if (port in reserved || !isFree(address, port)) continue
        reserved.add(port)
        return@withContext Port(port)
      }
      throw IllegalStateException("No available port in ${range.start}..${range.end} on $address")
    }
  }

  private fun isFree(address: InetAddress, port: Int): Boolean =
    try {
      ServerSocket(port, 1, address).close()
      true
    } catch (_: IOException) {
      false
    }
}
