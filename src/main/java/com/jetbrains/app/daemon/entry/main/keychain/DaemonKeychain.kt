/*
 * Reads and writes secrets through a KeychainBackend, with one Mutex serializing backend calls and
 * each service name mapped to a prefixed keychain service. read reports failures as Unavailable;
 * write logs them instead of throwing.
 */
package com.jetbrains.app.daemon.entry.main.keychain

import com.jetbrains.app.daemon.shared.isSnapshotEnvironment
import com.jetbrains.app.keychain.Keychain
import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.app.logger.error
import com.jetbrains.keychain.KeychainBackend
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DaemonKeychain(private val backend: KeychainBackend) : Keychain {
  private val mutex = Mutex()
  override suspend fun read(service: String, key: String): LookupResult<String> {
    return try {
      mutex.withLock {
        val secret = backend.getPassword(keychainService(service), key)
        // Null and empty both give NotFound, so an empty stored secret never reads back as Found.
        if (secret.isNullOrEmpty()) {
          LookupResult.NotFound("not found")
        } else {
          LookupResult.Found(secret)
        }
      }
    } catch (e: Exception) {
      // Throws CancellationException when this coroutine was cancelled, rather than reporting it
      // as Unavailable.
      currentCoroutineContext().ensureActive()
      LookupResult.Unavailable(e.message ?: "unavailable")
    }
  }

  override suspend fun write(service: String, key: String, secret: String) {
    try {
      mutex.withLock {
        backend.setPassword(keychainService(service), key, secret)
      }
    } catch (t: Throwable) {
      currentCoroutineContext().ensureActive()
      LOG.error("Failed to write keychain secret for $service", t)
    }
  }

  // Snapshot environments use a separate keychain service prefix
  private fun keychainService(service: String): String {
    val servicePrefix = if (isSnapshotEnvironment)
      "JetBrains (snapshot)"
    else
      "JetBrains"

    // Example: service "git" becomes "JetBrains: git"; an empty service yields the bare prefix.
    return if (service.isEmpty())
      servicePrefix
    else
      "$servicePrefix: $service"
  }
}
