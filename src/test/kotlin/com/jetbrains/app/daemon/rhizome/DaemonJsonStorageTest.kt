/*
 * Uses two entity types to check that `withDaemonJsonStorage` keeps durable entities in a JSON
 * file across restarts. `Note` has a unique text, a set of tags and a transient cache. `Pin`
 * refers to a `Note`. `daemon` simulates one run of the daemon: a fresh transactor, `Note`
 * registered, then the storage opened at the same file. Three runs in a row write, reload, and
 * register `Pin` late.
 */
package com.jetbrains.app.daemon.rhizome

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.withTransactor
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer

class Note(override val eid: EID) : Entity {
  val tags: Set<String> by tagsAttr

  companion object : DurableEntityType<Note>("test.Note", "test", ::Note) {
    /**
     * Unique indexing is what lets `Note.textAttr.entity(text)` look a note up by its text.
     */
    val textAttr = requiredValue("text", String.serializer(), Indexing.UNIQUE)
    val tagsAttr = manyValues("tags", String.serializer())
    /**
     * Transient, so its value is not expected back after a restart.
     */
    val cacheAttr = optionalTransient<Any>("cache")
  }
}

class Pin(override val eid: EID) : Entity {
  val note: Note by noteAttr

  companion object : DurableEntityType<Pin>("test.Pin", "test", ::Pin) {
    val noteAttr = requiredRef<Note>("note")
  }
}

class DaemonJsonStorageTest {
  /**
   * Fixed per test instance, so all three `daemon` runs use the same file.
   */
  private val path = Files.createTempDirectory("rhizome").resolve("rhizome/db.json")

  /**
   * Only `Note` is registered before the storage opens. `Pin` is registered later inside the body,
   * which is how the test controls when `Pin` entities become visible.
   */
  private fun daemon(body: suspend () -> Unit) = runBlocking {
    withTransactor(LeaderTransactorMiddleware()) {
      change { register(Note) }
      withDaemonJsonStorage(path, daemonStorageKey) { body() }
    }
  }

  @Test
  fun `durable entities survive a restart, other ones do not`() {
    daemon {
      change {
        register(Pin)
        val kept = Note.new {
          it[Note.textAttr] = "kept"
          it[Note.tagsAttr] = setOf("a", "b")
          it[Note.cacheAttr] = Any()
          // The storage key marks the entity as durable for this storage. The "dropped" note lacks
          // it and is not written.
          it[Durable.storageKeyAttr] = daemonStorageKey
        }
        Note.new { it[Note.textAttr] = "dropped" }
        Pin.new {
          it[Pin.noteAttr] = kept
          it[Durable.storageKeyAttr] = daemonStorageKey
        }
      }
    }
    daemon {
      val note = Note.textAttr.entity("kept")!!
      assertEquals(setOf("a", "b"), note.tags)
      assertEquals(null, note.getOptional(Note.cacheAttr))
      assertEquals(null, Note.textAttr.entity("dropped"))
      // Pin is not registered in this run: its entity stays in the file
    }
    daemon {
      // The saved `Pin` stays hidden until its type is registered. After registering, it appears
      // with its reference to the "kept" note intact.
      assertEquals(emptySet(), Pin.all())
      change { register(Pin) }
      assertEquals(Note.textAttr.entity("kept"), Pin.all().single().note)
    }
  }
}
