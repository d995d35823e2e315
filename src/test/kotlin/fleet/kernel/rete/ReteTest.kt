package fleet.kernel.rete

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.withTransactor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer

class Item(override val eid: EID) : Entity {
  val name: String by nameAttr

  companion object : EntityType<Item>("test.Item", "test", ::Item) {
    val nameAttr = requiredValue("name", String.serializer(), Indexing.UNIQUE)
  }
}

class ReteTest {
  private fun withItems(body: suspend CoroutineScope.() -> Unit) = runBlocking {
    withTimeout(10_000) {
      withTransactor(LeaderTransactorMiddleware()) {
        change { register(Item) }
        body()
      }
    }
  }

  private suspend fun add(name: String) = change { Item.new { it[Item.nameAttr] = name } }

  @Test
  fun `a query emits again after a commit that changes it`() = withItems {
    val names = Channel<Set<String>>(Channel.UNLIMITED)
    val job = launch { query { Item.all().map { it.name }.toSet() }.collect { names.send(it) } }
    assertEquals(emptySet(), names.receive())
    add("a")
    assertEquals(setOf("a"), names.receive())
    change { Item.all().single().delete() }
    assertEquals(emptySet(), names.receive())
    job.cancel()
  }

  @Test
  fun `a collect block is cancelled when its match goes`() = withItems {
    val started = CompletableDeferred<Unit>()
    val cancelled = CompletableDeferred<Throwable>()
    val job = launch {
      query { Item.all().isEmpty() }.filterMaybe { it }.collect {
        started.complete(Unit)
        try {
          awaitCancellation()
        }
        catch (e: Throwable) {
          cancelled.complete(e)
          throw e
        }
      }
    }
    started.await()
    add("a")
    assertIs<UnsatisfiedMatchException>(cancelled.await())
    job.cancel()
  }

  @Test
  fun `launchOnEach runs one coroutine per match and fails once its query no longer holds`() = withItems {
    val started = Channel<String>(Channel.UNLIMITED)
    val cancelled = Channel<String>(Channel.UNLIMITED)
    val job = launch {
      launchOnEach(each(Item)) { item ->
        val name = item.name
        started.send(name)
        try {
          awaitCancellation()
        }
        finally {
          cancelled.send(name)
        }
      }
    }
    add("a")
    add("b")
    assertEquals(setOf("a", "b"), setOf(started.receive(), started.receive()))
    change { Item.nameAttr.entity("a")!!.delete() }
    assertEquals("a", cancelled.receive())
    assertEquals(null, cancelled.tryReceive().getOrNull())

    val b = Item.nameAttr.entity("b")!!
    val single = async { runCatching { launchOnEach(query { b.name }) { awaitCancellation() } }.exceptionOrNull() }
    change { b.delete() }
    assertIs<UnsatisfiedMatchException>(single.await())
    job.cancel()
  }
}
