// Stub: the store behind the com.jetbrains.rhizomedb replacement (see Entities.kt). Committed
// states are immutable snapshots published to a StateFlow, so reactive queries re-run after each
// commit; a change works on its own copy, visible to reads on its thread until it commits.
package com.jetbrains.rhizomedb

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal typealias Record = Map<EntityAttribute<*, *>, Any>

internal class Snapshot(val records: Map<EID, Record>)

internal class Db {
  private val mutex = Mutex()
  private val committed = MutableStateFlow(Snapshot(emptyMap()))
  private val objects = ConcurrentHashMap<EID, Entity>()

  /** Called inside the change that registers a type (the durable storage reifies its loaded entities). */
  val registerHooks = CopyOnWriteArrayList<(Change, EntityType<*>) -> Unit>()

  val commits: StateFlow<Snapshot> get() = committed

  fun records(): Map<EID, Record> = view.get()?.takeIf { it.first === this }?.second ?: committed.value.records

  fun record(eid: EID): Record = records()[eid] ?: missing(eid)

  fun entity(eid: EID): Entity = typesByEid[eid] ?: objects.getOrPut(eid) {
    typesByEid.getValue(record(eid)[Entity.Type] as EID).cons(eid)
  }

  fun all(type: EntityType<*>): Set<Entity> =
    records().filterValues { it[Entity.Type] == type.eid }.keys.mapTo(LinkedHashSet(), ::entity)

  fun find(attribute: EntityAttribute<*, *>, value: Any): Set<Entity> {
    val stored = if (attribute.kind == EntityAttribute.Kind.REF) (value as Entity).eid else value
    return records().filterValues { val v = it[attribute]; v == stored || (v is Set<*> && stored in v) }.keys.mapTo(LinkedHashSet(), ::entity)
  }

  /** Runs [f] with reads pinned to [records]. */
  fun <T> read(records: Map<EID, Record>, f: () -> T): T {
    val previous = view.get()
    view.set(this to records)
    try {
      return f()
    }
    finally {
      view.set(previous)
    }
  }

  suspend fun <T> change(f: ChangeScope.() -> T): T = mutex.withLock {
    val change = Change(this, LinkedHashMap(committed.value.records))
    val result = read(change.records) { change.f() }
    committed.value = Snapshot(change.records)
    result
  }

  companion object {
    private val eids = AtomicInteger()
    private val view = ThreadLocal<Pair<Db, Map<EID, Record>>?>()

    val typesByEid = ConcurrentHashMap<EID, EntityType<*>>()

    /** The database of the running `withTransactor`, or a process-wide one. */
    @Volatile
    var current = Db()

    fun nextEid(): EID = eids.incrementAndGet()
  }
}

internal class Change(private val db: Db, val records: HashMap<EID, Record>) : ChangeScope {
  override fun register(entityType: EntityType<*>) {
    if (entityType.eid in records) return
    records[entityType.eid] = mapOf(Entity.Type to EntityType.eid)
    db.registerHooks.forEach { it(this, entityType) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> new(type: EntityType<E>, builder: EntityBuilder<E>): E {
    check(type.eid in records) { "entity type $type is not registered" }
    val eid = Db.nextEid()
    records[eid] = mapOf(Entity.Type to type.eid)
    builder.build(target(eid))
    for (attribute in type.attributes) {
      if (attribute is Attributes<*>.Required<*> && attribute !in records.getValue(eid)) {
        val default = checkNotNull(attribute.default) { "$type: required $attribute is not set" }
        put(eid, attribute, default())
      }
    }
    return db.entity(eid) as E
  }

  /** Sets a value; null or an empty set retracts it. Refs are kept as the target's id. */
  fun put(eid: EID, attribute: EntityAttribute<*, *>, value: Any?) {
    val record = records[eid] ?: missing(eid)
    val stored = when {
      value == null || value is Set<*> && value.isEmpty() -> null
      attribute.kind == EntityAttribute.Kind.REF -> (value as Entity).eid.also { if (it !in records) missing(it) }
      else -> value
    }
    if (stored != null && attribute.indexing == Indexing.UNIQUE) {
      check(records.none { (other, r) -> other != eid && r[attribute] == stored }) { "$attribute: $value is not unique" }
    }
    records[eid] = if (stored == null) record - attribute else record + (attribute to stored)
  }

  /** Inserts an entity read back from storage, as it was. */
  fun insert(eid: EID, record: Record) {
    records[eid] = record
  }

  fun delete(eid: EID) {
    records.remove(eid) ?: return
    val referrers = records.filterValues { r -> r.any { (a, v) -> a.kind == EntityAttribute.Kind.REF && v == eid } }.keys
    referrers.forEach(::delete)
  }

  fun <E : Entity> target(eid: EID): EntityTarget<E> = EntityTarget(eid)

  inner class EntityTarget<E : Entity>(private val eid: EID) : EntityBuilder.Target<E> {
    override fun <V : Any> set(attribute: Attributes<in E>.Required<V>, value: V) = put(attribute, value)
    override fun <V : Any> set(attribute: Attributes<in E>.Optional<V>, value: V?) = put(attribute, value)
    override fun <V : Any> set(attribute: Attributes<in E>.Many<V>, values: Set<V>) = put(attribute, values)
    fun put(attribute: EntityAttribute<*, *>, value: Any?) = this@Change.put(eid, attribute, value)
  }
}
