/*
 * Declares suspending read and write of string secrets keyed by service id and account id.
 */
package com.jetbrains.app.keychain

interface Keychain {
  suspend fun read(serviceId: String, accountId: String): LookupResult<String>
  suspend fun write(serviceId: String, accountId: String, secret: String)
}
