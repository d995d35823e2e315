// Stub: replaces fleet.kernel (no registry serves it): transactions over the in-memory entity
// store of com.jetbrains.rhizomedb (stubs), the durable-storage marker and the transactor context.
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** Runs [f] as one transaction: its writes are seen by its own reads at once and by everyone else when it returns. */
suspend fun <T> change(f: ChangeScope.() -> T): T = Db.current.change(f)

interface TransactorMiddleware {
  operator fun plus(other: TransactorMiddleware): TransactorMiddleware = this
}

class Transactor internal constructor(internal val db: Db) : AbstractCoroutineContextElement(Transactor) {
  companion object : CoroutineContext.Key<Transactor>
}

interface DbSource {
  class ContextElement internal constructor(internal val db: Db) : AbstractCoroutineContextElement(ContextElement) {
    companion object : CoroutineContext.Key<ContextElement>
  }
}

/** Runs [body] over a new, empty database. */
suspend fun <T> withTransactor(
  middleware: TransactorMiddleware,
  parallelism: Int = 1,
  body: suspend CoroutineScope.() -> T,
): T {
  val previous = Db.current
  val db = Db()
  Db.current = db
  try {
    return withContext(Transactor(db) + DbSource.ContextElement(db), body)
  }
  finally {
    Db.current = previous
  }
}

suspend fun transactor(): Transactor = checkNotNull(currentCoroutineContext()[Transactor]) { "no transactor in the context" }

/** Suspends until [f], re-read after each commit, gives a value. */
suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  val db = Db.current
  return db.commits.mapNotNull { db.read(it.records, f) }.first()
}

@Serializable
data class StorageKey(val storage: String)

/** Entities that carry a storage key are kept by the storage of that key. */
object Durable : Attributes<Entity>("fleet.kernel.Durable") {
  val storageKeyAttr: Optional<StorageKey> = optionalValue("storageKey", StorageKey.serializer())
}

/** An entity type whose entities can be stored; [ident] names the type in storage. */
abstract class DurableEntityType<E : Entity>(ident: String, module: String, cons: (EID) -> E) :
  EntityType<E>(ident, module, cons)
