/*
 * Stores a string keychain secret as a database entity keyed by a unique UUID, and finds it again
 * by that UUID. Creation needs a change scope; reading suspends until the secret value resolves.
 */
package com.jetbrains.app.keychain

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.StorageKey
import kotlinx.serialization.builtins.serializer
import kotlin.uuid.Uuid

class UuidStringSecret(eid: Int) : KeychainSecret<String>(eid, Companion) {
    companion object : KeychainSecretEntityType<UuidStringSecret, String>(
        "com.jetbrains.toolbox.platform.keychain.StringSecret", ::UuidStringSecret, String.serializer()
    ) {
        /**
         * Unique indexing lets entity(idAttr, secretId) match at most one secret per UUID.
         */
        private val idAttr = requiredValue("uuid", Uuid.serializer(), Indexing.UNIQUE)

        fun keychainSecret(secretId: Uuid): UuidStringSecret? = entity(idAttr, secretId)

        suspend fun keychainSecretString(secretId: Uuid): String {
            // An unknown UUID throws here instead of returning null, and getOrThrow rethrows any
            // failure from awaitSecret.
            val secret = keychainSecret(secretId) ?: throw KeychainSecretException("Secret with ID '$secretId' not found", null)
            return secret.awaitSecret().getOrThrow()
        }

        context(_: ChangeScope)
        fun new(storageKey: StorageKey, secretId: Uuid, secretValue: String): UuidStringSecret = new {
            it.init(storageKey, "", secretId.toString(), secretValue)
            // Setting idAttr makes the new secret findable by keychainSecret.
            it[idAttr] = secretId
        }
    }

    val id: Uuid by idAttr
}
