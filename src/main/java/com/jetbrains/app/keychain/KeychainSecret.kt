package com.jetbrains.app.keychain

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.waitForNotNull

/**
 * This is the functional form of the entity type. You can't create an entity by instantiating this class.
 */
abstract class KeychainSecret<V : Any>(
  override val eid: EID,
  private val et: KeychainSecretEntityType<out KeychainSecret<V>, V>,
) : Entity {
  @Suppress("UNCHECKED_CAST")
  protected val serviceIdAttr: Attributes<KeychainSecret<V>>.Required<String>
    get() = et.serviceIdAttr as Attributes<KeychainSecret<V>>.Required<String>

  @Suppress("UNCHECKED_CAST")
  protected val accountAttr: Attributes<KeychainSecret<V>>.Required<String>
    get() = et.accountIdAttr as Attributes<KeychainSecret<V>>.Required<String>

  @Suppress("UNCHECKED_CAST")
  private val stateAttr: Attributes<KeychainSecret<V>>.Optional<KeychainSecretState<V>>
    get() = et.stateAttr as Attributes<KeychainSecret<V>>.Optional<KeychainSecretState<V>>

  val serviceId: String by serviceIdAttr
  val accountId: String by accountAttr

  internal val state: KeychainSecretState<V>? by stateAttr

  /**
   * If secret value is null, that means that it was not loaded from / written to keychain yet.
   * If secret value is failure, there appeared an error during read or write
   * If secret value is success, secret has been successfully read from / written to keychain
   */
  val secret: Result<V>? get() = state?.get()

  /** Suspends until [secret] is set. */
  suspend fun awaitSecret(): Result<V> = waitForNotNull { secret }

  context(_: ChangeScope)
  fun clearSecret(message: String, cause: Throwable? = null) {
    setState(KeychainSecretState.Failure(message, cause, deleted = true))
  }

  context(_: ChangeScope)
  fun setSecret(value: V) {
    setState(KeychainSecretState.Value(value))
  }

  context(_: ChangeScope)
  internal fun setFailure(message: String, cause: Throwable?) {
    setState(KeychainSecretState.Failure(message, cause, deleted = false))
  }

  context(_: ChangeScope)
  private fun setState(state: KeychainSecretState<V>) {
    this[stateAttr] = state
  }

  override fun toString(): String {
    return "${javaClass.simpleName}(serviceId=$serviceId, accountId=$accountId)"
  }
}
