// Stub: replaces the entity database library com.jetbrains.rhizomedb (no registry serves it).
// A small in-memory entity store written from this project's callers: entity types with
// required/optional/many attributes, refs, defaults, unique and indexed attributes; one entity
// object per id; writes only inside `fleet.kernel.change { }`.
package com.jetbrains.rhizomedb

import fleet.kernel.rete.UnsatisfiedMatchException
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer

/**
 * Entity types and attributes for the in-memory store in Db.kt. The Attributes factories record
 * each attribute in its namespace's list and, by the ident "namespace/name", in a process-wide
 * map. An EntityType draws a fresh id when constructed and enters Db.typesByEid then, before any
 * change registers it. Reads go through Db.current, and refs, which are stored as ids, come back
 * as entity objects. Writes need a ChangeScope context and cast it to Change, so only the store's
 * own change scope can be used. A missing entity raises UnsatisfiedMatchException, which is a
 * CancellationException, while reading an unset required attribute throws IllegalStateException.
 */
typealias EID = Int

interface Entity {
  val eid: EID

  /** Retracts this entity and, through their required refs, the entities that point to it. */
  context(cs: ChangeScope)
  fun delete() {
    (cs as Change).delete(eid)
  }

  companion object : Attributes<Entity>("rhizomedb.Entity") {
    val Type: Required<EntityType<*>> = requiredRef("type")
  }
}

enum class Indexing { NOT_INDEXED, UNIQUE, INDEXED }

sealed class EntityAttribute<E : Entity, V : Any>(
  val ident: String,
  internal val serializer: KSerializer<V>?,
  internal val indexing: Indexing,
  internal val kind: Kind,
  internal val default: (() -> V)?,
) {
  internal enum class Kind { VALUE, REF, TRANSIENT }

  init {
    attributesByIdent[ident] = this
  }

  override fun toString(): String = ident

  internal companion object {
    val attributesByIdent = java.util.concurrent.ConcurrentHashMap<String, EntityAttribute<*, *>>()
  }
}

abstract class Attributes<E : Entity>(val namespace: String) {
  internal val attributes = mutableListOf<EntityAttribute<E, *>>()

  inner class Required<V : Any> internal constructor(
    name: String, serializer: KSerializer<V>?, indexing: Indexing, kind: Kind, default: (() -> V)?,
  ) : EntityAttribute<E, V>("$namespace/$name", serializer, indexing, kind, default) {
    operator fun getValue(entity: E, property: KProperty<*>): V = entity.getRequired(this)
  }

  inner class Optional<V : Any> internal constructor(
    name: String, serializer: KSerializer<V>?, indexing: Indexing, kind: Kind,
  ) : EntityAttribute<E, V>("$namespace/$name", serializer, indexing, kind, null) {
    operator fun getValue(entity: E, property: KProperty<*>): V? = entity.getOptional(this)
  }

  inner class Many<V : Any> internal constructor(
    name: String, serializer: KSerializer<V>, indexing: Indexing,
  ) : EntityAttribute<E, V>("$namespace/$name", serializer, indexing, Kind.VALUE, null) {
    operator fun getValue(entity: E, property: KProperty<*>): Set<V> = entity.getMany(this)
  }

  private fun <A : EntityAttribute<E, *>> add(attribute: A): A = attribute.also { attributes.add(it) }

  protected fun <T : Any> requiredValue(
    name: String,
    serializer: KSerializer<T>,
    indexing: Indexing = Indexing.NOT_INDEXED,
    default: (() -> T)? = null,
  ): Required<T> = add(Required(name, serializer, indexing, Kind.VALUE, default))

  protected fun <T : Any> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    add(Optional(name, serializer, indexing, Kind.VALUE))

  protected fun <T : Any> manyValues(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Many<T> =
    add(Many(name, serializer, indexing))

  protected fun <T : Entity> requiredRef(name: String): Required<T> = add(Required(name, null, Indexing.INDEXED, Kind.REF, null))

  /** A value that is never persisted. */
  protected fun <T : Any> optionalTransient(name: String): Optional<T> = add(Optional(name, null, Indexing.NOT_INDEXED, Kind.TRANSIENT))
}

private typealias Kind = EntityAttribute.Kind

/** An entity type is itself an entity (of type [EntityType.Companion]) once registered. */
abstract class EntityType<E : Entity>(
  val ident: String,
  val module: String,
  internal val cons: (EID) -> E,
) : Attributes<E>(ident), Entity {
  final override val eid: EID = Db.nextEid()

  init {
    Db.typesByEid[eid] = this
  }

  @Suppress("UNCHECKED_CAST")
  fun all(): Set<E> = Db.current.all(this) as Set<E>

  fun singleOrNull(): E? = all().singleOrNull()

  fun single(): E = all().single()

  context(cs: ChangeScope)
  fun new(builder: EntityBuilder<E>): E = (cs as Change).new(this, builder)

  /** The entity whose [attribute] is [value], updated by [builder]; or a new one built with both. */
  context(cs: ChangeScope)
  fun <V : Any> upsert(attribute: EntityAttribute<in E, V>, value: V, builder: EntityBuilder<E>): E {
    @Suppress("UNCHECKED_CAST")
    val existing = Db.current.find(attribute, value).firstOrNull() as E?
      ?: return new { target -> (target as Change.EntityTarget<E>).put(attribute, value); builder.build(target) }
    builder.build((cs as Change).target(existing.eid))
    return existing
  }

  override fun toString(): String = ident

  /** The type of entity types: its entities are the registered types. */
  companion object : EntityType<EntityType<*>>("rhizomedb.EntityType", "rhizomedb", { Db.typesByEid.getValue(it) })
}

fun interface EntityBuilder<E : Entity> {
  fun build(target: Target<E>)

  interface Target<E : Entity> {
    operator fun <V : Any> set(attribute: Attributes<in E>.Required<V>, value: V)
    operator fun <V : Any> set(attribute: Attributes<in E>.Optional<V>, value: V?)
    operator fun <V : Any> set(attribute: Attributes<in E>.Many<V>, values: Set<V>)
  }
}

/** The receiver of a `change { }` block: the only place where the database is written. */
interface ChangeScope {
  fun register(entityType: EntityType<*>)
}

context(cs: ChangeScope)
fun register(entityType: EntityType<*>) = cs.register(entityType)

context(cs: ChangeScope)
operator fun <E : Entity, V : Any> E.set(attribute: Attributes<in E>.Required<V>, value: V) = (cs as Change).put(eid, attribute, value)

context(cs: ChangeScope)
operator fun <E : Entity, V : Any> E.set(attribute: Attributes<in E>.Optional<V>, value: V?) = (cs as Change).put(eid, attribute, value)

context(cs: ChangeScope)
operator fun <E : Entity, V : Any> E.set(attribute: Attributes<in E>.Many<V>, values: Set<V>) = (cs as Change).put(eid, attribute, values)

fun <E : Entity, V : Any> E.getRequired(attribute: Attributes<in E>.Required<V>): V =
  getOptionalValue(attribute) ?: throw IllegalStateException("$attribute is not set on entity $eid")

fun <E : Entity, V : Any> E.getOptional(attribute: Attributes<in E>.Optional<V>): V? = getOptionalValue(attribute)

@Suppress("UNCHECKED_CAST")
fun <E : Entity, V : Any> E.getMany(attribute: Attributes<in E>.Many<V>): Set<V> =
  Db.current.record(eid)[attribute] as Set<V>? ?: emptySet()

@Suppress("UNCHECKED_CAST")
private fun <V : Any> Entity.getOptionalValue(attribute: EntityAttribute<*, V>): V? {
  val value = Db.current.record(eid)[attribute] ?: return null
  return (if (attribute.kind == Kind.REF) Db.current.entity(value as EID) else value) as V
}

/** The entity whose (unique) [attribute] is [value]. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, T : Any> entity(attribute: EntityAttribute<E, T>, value: T): E? = Db.current.find(attribute, value).firstOrNull() as E?

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T : Any> entities(attribute: EntityAttribute<E, T>, value: T): Set<E> = Db.current.find(attribute, value) as Set<E>

@JvmName("entityOf")
fun <E : Entity, T : Any> EntityAttribute<E, T>.entity(value: T): E? = entity(this, value)

@JvmName("entitiesOf")
fun <E : Entity, T : Any> EntityAttribute<E, T>.entities(value: T): Set<E> = entities(this, value)

internal fun missing(eid: EID): Nothing = throw UnsatisfiedMatchException("entity $eid does not exist")
