package com.jetbrains.app.keychain

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.StorageKey
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Abstract entity type for secrets kept in the OS keychain.
 *
 * Entities are obtained from the database (e.g. via [entities]).
 * The secret value is available from [KeychainSecret.secret].
 */
abstract class KeychainSecretEntityType<E : KeychainSecret<V>, V : Any>(
  ident: String,
  cons: (EID) -> E,
  val serializer: KSerializer<V>,
) : DurableEntityType<E>(ident, "<unknown>", cons) {
  /**
   * An indexed attr, so you can find entities by serviceId of your secret.
   * Use [com.jetbrains.rhizomedb.entities]:
   *
   *```kotlin
   * serviceIdAttr.entities(serviceId)
   * ```
   */
  internal val serviceIdAttr: Required<String> = requiredValue("serviceId", String.serializer(), Indexing.INDEXED)

  /**
   * An attr for accountId of the secret
   */
  internal val accountIdAttr: Required<String> = requiredValue("accountId", String.serializer())

  /**
   * An attr for holding information about state of the secret.
   */
  internal val stateAttr: Optional<KeychainSecretState<V>> = optionalTransient("state")

  protected fun entities(serviceId: String): Set<E> = serviceIdAttr.entities(serviceId)

  /**
   * Creates an entity with the given storage key, service id, account id and initial secret value.
   * The storage key has to be provided by the caller.
   */
  context(_: ChangeScope)
  protected fun new(storageKey: StorageKey, serviceId: String, accountId: String, secretValue: V): E =
    new {
      it.init(storageKey, serviceId, accountId, secretValue)
    }

  protected fun EntityBuilder.Target<E>.init(storageKey: StorageKey, serviceId: String, accountId: String, secretValue: V) {
    set(Durable.storageKeyAttr, storageKey)
    set(serviceIdAttr, serviceId)
    set(accountIdAttr, accountId)

    // the initial state holds the given secret value
    set(stateAttr, KeychainSecretState.Value(secretValue))
  }
}
