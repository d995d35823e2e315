/*
 * Builds the daemon's keychain and starts handling one secret type in a coroutine. initKeychain
 * always returns a Keychain: either a DaemonKeychain over a backend selected for the data
 * directory, or an InMemoryKeychain if any Throwable occurs in those steps.
 */
package com.jetbrains.app.daemon.entry.main.keychain

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.keychain.InMemoryKeychain
import com.jetbrains.app.keychain.Keychain
import com.jetbrains.app.keychain.KeychainSecret
import com.jetbrains.app.keychain.KeychainSecretEntityType
import com.jetbrains.app.keychain.handleKeychainEntityType
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.keychain.selectBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

val LOG = Logger.tag("keychain")

// Fall back to in-memory storage if the keychain backend can't be set up.
fun initKeychain(): Keychain = try {
  val appLocalData = DaemonPaths.dataDirectory.toFile()
  val backend = selectBackend(appLocalData)
  DaemonKeychain(backend)
}
catch (t: Throwable) {
  LOG.error("Failed to initialize keychain", t)
  InMemoryKeychain()
}

/**
 * Returns the launched Job, a child of the receiver scope, so handling stops when that scope is
 * cancelled.
 */
fun <E : KeychainSecret<V>, V : Any> CoroutineScope.handleKeychainSecrets(
  keychain: Keychain,
  entityType: KeychainSecretEntityType<E, V>,
): Job = launch {
  handleKeychainEntityType(keychain, entityType)
}
