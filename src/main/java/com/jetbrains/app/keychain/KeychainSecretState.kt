package com.jetbrains.app.keychain

sealed interface KeychainSecretState<out T> {
  class Value<T : Any>(val value: T) : KeychainSecretState<T> {
    override fun get(): Result<T> = Result.success(value)
  }

  class Failure(
    private val message: String,
    private val cause: Throwable?,
    val deleted: Boolean,
  ) : KeychainSecretState<Nothing> {
    /**
     * [deleted] is for cases when we can't say sure, whether it is just a keychain access error, or the value was actually deleted.
     * In such cases, set value to failure and deleted to true (call clearSecret for entity), so that the callers relying on secret value,
     * create new secret in storage.
     *
     * It doesn't throw by default, so that the behavior of secret is always predictable:
     * returns null if the secret was not set,
     * returns Result.failure when we know that there was an error during read / write.
     */
    override fun get(): Result<Nothing> {
      return if (deleted) Result.failure(KeychainSecretException("Secret was deleted: $message", cause))
      else Result.failure(KeychainSecretException(message, cause))
    }
  }

  fun get(): Result<T>
}
