package com.jetbrains.app.keychain

/**
 * Maps a value to a set containing it if it is a [KeychainSecretEntityType], otherwise to an empty set.
 */
object FilterKeychainSecretEntityTypes : (Any?) -> Set<KeychainSecretEntityType<*, *>> {
  override fun invoke(t: Any?): Set<KeychainSecretEntityType<*, *>> {
    return when (t) {
      is KeychainSecretEntityType<*, *> -> setOf(t)
      else -> emptySet()
    }
  }
}
