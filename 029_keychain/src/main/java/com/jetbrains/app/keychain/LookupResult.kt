package com.jetbrains.app.keychain

/** The outcome of a [Keychain.read]. */
sealed interface LookupResult<out T> {
  data class Found<T>(val value: T) : LookupResult<T>

  data class NotFound(val message: String) : LookupResult<Nothing>

  /** The keychain could not be reached; the read may be retried. */
  data class Unavailable(val message: String) : LookupResult<Nothing>
}
