/*
 * Runs the daemon's database twice over one JSON file and one TestKeychain, with
 * handleKeychainEntityType keeping UuidStringSecret values in the keychain under their UUID
 * string. Between the runs, the test removes one entry and makes another unavailable once. It then
 * checks the read-back results: the value itself, a KeychainSecretException, and a retried read.
 * runTest keeps virtual time, so delays cost no real time.
 */
package com.jetbrains.app.keychain

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.daemon.rhizome.withDaemonJsonStorage
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.withTransactor
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest

/** A keychain whose entries can be looked at, and which is unavailable once for the accounts in [unavailableOnce]. */
private class TestKeychain : Keychain {
  /**
   * Maps account id to the stored value. The service id is ignored.
   */
  val entries = ConcurrentHashMap<String, String>()
  /**
   * remove returns true only the first time, so an account listed here gives one Unavailable and
   * then normal reads.
   */
  val unavailableOnce = ConcurrentHashMap.newKeySet<String>()

  override suspend fun read(serviceId: String, accountId: String): LookupResult<String> = when {
    unavailableOnce.remove(accountId) -> LookupResult.Unavailable("locked")
    else -> entries[accountId]?.let { LookupResult.Found(it) } ?: LookupResult.NotFound("no entry")
  }

  override suspend fun write(serviceId: String, accountId: String, secret: String) {
    // An empty secret removes the entry, which is how a cleared secret leaves the keychain here.
    if (secret.isEmpty()) entries.remove(accountId) else entries[accountId] = secret
  }
}

class KeychainSyncTest {
  /**
   * The same file is used by both daemon runs within a test.
   */
  private val db = Files.createTempDirectory("keychain").resolve("db.json")
  private val keychain = TestKeychain()

  /** One run of the daemon's database with its secrets kept in sync with [keychain]. */
  private fun daemon(body: suspend TestScope.() -> Unit) = runTest {
    // Keeps the TestScope so that body runs with its virtual clock inside the transactor's scope.
    val test = this
    withTransactor(LeaderTransactorMiddleware()) {
      change { register(UuidStringSecret) }
      withDaemonJsonStorage(db, daemonStorageKey) {
        // The sync runs next to the body. It is cancelled after the body, otherwise runTest would
        // not finish.
        val sync = launch { handleKeychainEntityType(keychain, UuidStringSecret) }
        test.body()
        sync.cancelAndJoin()
      }
    }
  }

  private suspend fun until(condition: () -> Boolean) {
    // Polls in steps of 10 ms of virtual time.
    while (!condition()) delay(10)
  }

  @Test
  fun `after a restart each secret is read back - found, not found, unavailable and read again`() {
    val (found, missing, late) = List(3) { Uuid.random() }
    daemon {
      change { listOf(found, missing, late).forEach { UuidStringSecret.new(daemonStorageKey, it, "secret $it") } }
      until { keychain.entries.size == 3 }
      // The keychain holds the JSON encoding of the string, quotes included.
      assertEquals("\"secret $found\"", keychain.entries["$found"])
    }
    // the values live in the keychain only; stopping the daemon leaves them there
    assertEquals(3, keychain.entries.size)
    keychain.entries.remove("$missing")
    keychain.unavailableOnce.add("$late")
    daemon {
      assertEquals("secret $found", UuidStringSecret.keychainSecretString(found))
      // A NotFound read turns into a failed secret holding KeychainSecretException.
      assertIs<KeychainSecretException>(UuidStringSecret.keychainSecret(missing)!!.awaitSecret().exceptionOrNull())
      val start = currentTime
      assertEquals("secret $late", UuidStringSecret.keychainSecretString(late))
      // The one Unavailable answer is retried after exactly 10 s of virtual time.
      assertEquals(10.seconds.inWholeMilliseconds, currentTime - start)
    }
    // Nothing rewrote the removed entry. The other two stay.
    assertEquals(setOf("$found", "$late"), keychain.entries.keys)
  }

  @Test
  fun `deleting a secret clears its keychain entry`() {
    daemon {
      // change returns the created entity, which is used below for the delete.
      val secret = change { UuidStringSecret.new(daemonStorageKey, Uuid.random(), "secret") }
      until { keychain.entries.isNotEmpty() }
      change { secret.delete() }
      until { keychain.entries.isEmpty() }
    }
  }
}
