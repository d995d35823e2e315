package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Registry of download locks.
 *
 * - Different keys never block each other (each key has its own Mutex);
 * - requests for the same key wait in line.
 */
internal class FrontendDownloadLockRegistry {
  private class RefCountedMutex {
    val mutex = Mutex()
    var references: Int = 0
  }

  private val locks = ConcurrentHashMap<String, RefCountedMutex>()

  suspend fun <T> withLock(key: String, action: suspend () -> T): T {
    val lock = locks.compute(key) { _, existing ->
      (existing ?: RefCountedMutex()).also { it.references++ }
    }!!

    try {
      return lock.mutex.withLock { action() }
    }
    finally {
      // Remove the entry once its last user has released it
      locks.compute(key) { _, existing ->
        if (existing == null) return@compute null
        existing.references--
        if (existing.references == 0) null else existing
      }
    }
  }
}
