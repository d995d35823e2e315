package com.jetbrains.app.keychain

/** The answer of a keychain read. */
sealed interface LookupResult<out T> {
  data class Found<T>(val value: T) : LookupResult<T>
  data class NotFound(val message: String) : LookupResult<Nothing>
  data class Unavailable(val message: String) : LookupResult<Nothing>
}
