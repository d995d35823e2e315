/*
 * Keeps secrets held by database entities in sync with a keychain. handleSecrets starts a handler
 * for each keychain secret entity type, and handleKeychainEntityType then handles each entity of
 * that type. If the entity has no state yet, its secret is first read from the keychain into the
 * database. From then on, each non-null state the entity takes is written back to the keychain.
 * When the entity disappears, its keychain entry is overwritten with an empty string.
 */
package com.jetbrains.app.keychain

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.getOptional
import fleet.kernel.change
import fleet.kernel.rete.UnsatisfiedMatchException
import fleet.kernel.rete.each
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.flatMap
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

val LOG: Logger = Logger.tag("secrets")

suspend fun randomUuid(): Uuid {
  return withContext(Dispatchers.IO) {
    Uuid.random()
  }
}

fun CoroutineScope.handleSecrets(keychain: Keychain): Job {
  return launch {
    // every keychain secret entity type gets its own handler
    launchOnEach(
      each(EntityType).flatMap(FilterKeychainSecretEntityTypes),
      KeychainEntityTypeHandler(keychain),
    )
  }
}

/**
 * Return type Nothing means this call never returns normally; it only ends by exception or
 * cancellation.
 */
suspend fun <E : KeychainSecret<V>, V : Any> handleKeychainEntityType(
  keychain: Keychain,
  entityType: KeychainSecretEntityType<E, V>,
): Nothing {
  launchOnEach(each(entityType)) { entity ->
    // first sync the keychain to the db
    if (entity.getOptional(entityType.stateAttr) == null) {
      readSecretFromKeychain(
        keychain = keychain,
        serializer = entityType.serializer,
        entity = entity,
      )
    }
    // then keep the keychain in sync with the state stored in the db
    writeSecretToKeychain(
      keychain = keychain,
      serializer = entityType.serializer,
      entity = entity,
    )
  }
}

private suspend fun <V : Any> readSecretFromKeychain(
  keychain: Keychain,
  serializer: KSerializer<V>,
  entity: KeychainSecret<V>,
) {
  val serviceId = entity.serviceId
  val accountId = entity.accountId
  // retry until the keychain becomes available
  while (true) {
    // Unavailable retries every 10 seconds with no limit, while NotFound and Found each end the
    // loop after one change. So the write phase for a new entity starts only once the keychain has
    // answered.
    when (val lookupResult = keychain.read(serviceId, accountId)) {
      is LookupResult.NotFound -> {
        change {
          entity.setFailure(message = "$entity: not found in keychain. Message: ${lookupResult.message}", cause = null)
        }
        break
      }
      is LookupResult.Found -> {
        LOG.debug("$entity: found in keychain")
        val secret: V =
          try {
            // A stored string that does not decode records a failure with the exception as cause,
            // and the entity gets no secret.
            json.decodeFromString(serializer, lookupResult.value)
          }
          catch (e: SerializationException) {
            change {
              entity.setFailure(message = "$entity: failed to deserialize secret", cause = e)
            }
            break
          }
        change {
          entity.setSecret(secret)
        }
        break
      }
      is LookupResult.Unavailable -> {
        LOG.info("'$entity': keychain is not available. Message: ${lookupResult.message}")
        delay(10.seconds)
      }
    }
  }
}

private suspend fun <V : Any> writeSecretToKeychain(
  keychain: Keychain,
  serializer: KSerializer<V>,
  entity: KeychainSecret<V>,
): Nothing {
  // The text form and both ids are captured before the try, because the catch block runs after the
  // entity is gone.
  val entityDebug = entity.toString()
  val serviceId = entity.serviceId
  val accountId = entity.accountId
  try {
    launchOnEach(query { entity.state }.filterNotNullMaybe()) { secretState ->
      val secretString = when (secretState) {
        is KeychainSecretState.Failure -> {
          // A Failure with deleted set writes an empty string, which clears the entry. Any other
          // Failure skips the write, so the keychain keeps its previous value.
          if (secretState.deleted) "" else return@launchOnEach
        }
        is KeychainSecretState.Value -> json.encodeToString(serializer, secretState.value)
      }
      LOG.debug("$entityDebug: writing to keychain")
      keychain.write(serviceId, accountId, secretString)
    }
  }
  catch (t: UnsatisfiedMatchException) {
    // the entity is gone: clear the keychain entry even if the scope is being cancelled
    withContext(NonCancellable) {
      LOG.debug("$entityDebug: removing from keychain")
      keychain.write(serviceId, accountId, "")
    }
    // Rethrows after the clear so the handler still ends with the same exception.
    throw t
  }
}

private val json = Json {
  // Properties equal to their defaults are left out of the stored JSON, and decoding fills them
  // back in from those defaults.
  encodeDefaults = false
}
