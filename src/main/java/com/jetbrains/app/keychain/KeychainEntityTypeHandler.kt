package com.jetbrains.app.keychain

import kotlinx.coroutines.CoroutineScope

/** Handles a single keychain secret entity type with the given [keychain]. */
internal class KeychainEntityTypeHandler(
  private val keychain: Keychain,
) : suspend (CoroutineScope, KeychainSecretEntityType<*, *>) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, et: KeychainSecretEntityType<*, *>) {
    handleKeychainEntityType(keychain, et)
  }
}
