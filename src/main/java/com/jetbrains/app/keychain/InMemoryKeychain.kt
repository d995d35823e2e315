package com.jetbrains.app.keychain

import java.util.concurrent.ConcurrentHashMap

/** A keychain that keeps its secrets for the life of the process only; an empty secret removes the entry. */
class InMemoryKeychain : Keychain {
  private val secrets = ConcurrentHashMap<Pair<String, String>, String>()

  override suspend fun read(serviceId: String, accountId: String): LookupResult<String> =
    secrets[serviceId to accountId]?.let { LookupResult.Found(it) } ?: LookupResult.NotFound("no secret in memory")

  override suspend fun write(serviceId: String, accountId: String, secret: String) {
    if (secret.isEmpty()) secrets.remove(serviceId to accountId) else secrets[serviceId to accountId] = secret
  }
}
