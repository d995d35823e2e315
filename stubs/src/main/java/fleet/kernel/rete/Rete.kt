// Stub: replaces fleet.kernel.rete (no registry serves it): reactive queries over the in-memory
// entity store (stubs/com/jetbrains/rhizomedb). A query is a set of matches, re-evaluated after each
// commit; a match that goes away cancels the work started for it.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

sealed interface Cardinality
object Single : Cardinality
object Maybe : Cardinality
object Many : Cardinality

/** Thrown when a match (or the whole query) no longer holds, e.g. its entity was deleted. */
class UnsatisfiedMatchException(message: String) : CancellationException(message)

class Query<out C : Cardinality, out T> internal constructor(internal val matches: () -> List<T>)

fun <T> query(f: () -> T): Query<Single, T> = Query { listOf(f()) }

fun <E : Entity> each(entityType: EntityType<E>): Query<Many, E> = Query { entityType.all().toList() }

fun <C : Cardinality, T, R> Query<C, T>.map(f: (T) -> R): Query<C, R> = Query { matches().map(f) }

fun <T, R> Query<*, T>.flatMap(f: (T) -> Set<R>): Query<Many, R> = Query { matches().flatMap(f) }

fun <T> Query<*, T>.filterMaybe(predicate: (T) -> Boolean): Query<Maybe, T> = Query { matches().filter(predicate) }

fun <T : Any> Query<*, T?>.filterNotNullMaybe(): Query<Maybe, T> = Query { matches().filterNotNull() }

fun <T> Query<Many, T>.union(other: Query<Many, T>): Query<Many, T> = Query { (matches() + other.matches()).distinct() }

/** Each value the query comes to match, as it appears. */
fun <T> Query<*, T>.asValuesFlow(): Flow<T> = flow {
  var previous = emptySet<T>()
  evaluations().collect { matches ->
    matches.filter { it !in previous }.forEach { emit(it) }
    previous = matches
  }
}

/** Runs [body] for each match; the run is cancelled when its match goes. */
suspend fun <T> Query<*, T>.collect(body: suspend CoroutineScope.(T) -> Unit): Nothing = launchOnEach(this, body)

/**
 * Launches [body] for each match of [query] and cancels it with [UnsatisfiedMatchException] when the
 * match goes. Never returns; throws [UnsatisfiedMatchException] when the query itself no longer holds.
 */
suspend fun <T> launchOnEach(query: Query<*, T>, body: suspend CoroutineScope.(T) -> Unit): Nothing = coroutineScope {
  val running = LinkedHashMap<T, Job>()
  try {
    query.evaluations().collect { matches ->
      for (gone in running.keys.filter { it !in matches }) {
        running.remove(gone)!!.cancel(UnsatisfiedMatchException("match is gone"))
      }
      for (match in matches) {
        if (match !in running) running[match] = launch(start = CoroutineStart.UNDISPATCHED) { body(match) }
      }
    }
  }
  catch (e: UnsatisfiedMatchException) {
    running.values.forEach { it.cancel(e) }
    throw e
  }
  throw IllegalStateException("query evaluations ended")
}

/** The matches after each commit, once per change of the set; throws when the query no longer holds. */
private fun <T> Query<*, T>.evaluations(): Flow<Set<T>> = flow {
  val db = Db.current
  var previous: Set<T>? = null
  db.commits.collect { snapshot ->
    val matches = db.read(snapshot.records) { LinkedHashSet(matches()) }
    if (matches != previous) emit(matches)
    previous = matches
  }
}

class Rete internal constructor() : AbstractCoroutineContextElement(Rete) {
  companion object : CoroutineContext.Key<Rete>
}

suspend fun <T> withRete(body: suspend CoroutineScope.() -> T): T = withContext(Rete(), body)
