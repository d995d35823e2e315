/*
 * Keeps the entities tagged with a storage key in a JSON file while a block runs. JsonStorage
 * reads the file once, gives every stored entity a fresh id and holds the entities as pending.
 * reify inserts the pending entities of one type, for all types right away and through a register
 * hook for types registered later. A saver coroutine writes every commit's snapshot, and a final
 * save runs when the block ends. Writes go through a temporary file and are skipped when the text
 * is unchanged.
 */
package com.jetbrains.app.daemon.rhizome

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityAttribute
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Record
import com.jetbrains.rhizomedb.Snapshot
import fleet.kernel.Durable
import fleet.kernel.StorageKey
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray

/** The storage key of the entities the daemon keeps in its database file. */
val daemonStorageKey: StorageKey = StorageKey("daemon")

/**
 * Runs [block] with the entities of [key] kept in the JSON file at [path]: they are read back at the
 * start (those of types registered later when their type is registered) and written after each change.
 */
suspend fun <T> withDaemonJsonStorage(path: Path, key: StorageKey, block: suspend (CoroutineScope) -> T): T {
  // Captured once, so the hook, the commits and the final snapshot all refer to the same database.
  val db = Db.current
  val storage = JsonStorage(key, path)
  // Types already registered are reified in one change; later types reach reify through the hook.
  change {
    EntityType.all().forEach { storage.reify(this as Change, it) }
  }
  // Kept as one reference so the removal in the outer finally gets the same hook.
  val hook = storage::reify
  db.registerHooks.add(hook)
  try {
    return coroutineScope {
      // Each commit's snapshot is saved on the IO dispatcher until the saver is cancelled.
      val saver = launch(Dispatchers.IO) { db.commits.collect(storage::save) }
      try {
        block(this)
      }
      finally {
        // NonCancellable lets the final save run even when the block failed or was cancelled.
        withContext(NonCancellable) {
          // The saver is stopped first, so no earlier snapshot can be written after the final one.
          saver.cancelAndJoin()
          withContext(Dispatchers.IO) { storage.save(db.commits.value) }
        }
      }
    }
  }
  finally {
    // Removed even on failure, so types registered later no longer pull entities from this file.
    db.registerHooks.remove(hook)
  }
}

/**
 * One entity on disk: attribute values encoded by ident, references kept as target ids, and empty
 * maps allowed to be omitted.
 */
@Serializable
private class StoredEntity(
  val id: EID,
  val type: String,
  val values: Map<String, JsonElement> = emptyMap(),
  val refs: Map<String, EID> = emptyMap(),
)

@Serializable
private class StoredDb(val entities: List<StoredEntity>)

/**
 * Unknown keys are ignored, so files with extra fields still decode.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * The hook and the saver can call into it from different threads. reify and save are synchronized
 * on the instance because both touch pending.
 */
private class JsonStorage(private val key: StorageKey, private val path: Path) {
  /** Entities read back whose type is not registered yet, under their new ids. */
  private val pending = LinkedHashMap<EID, StoredEntity>()
  /**
   * Text of the last write; an identical snapshot is not written again.
   */
  private var written: String? = null

  init {
    Durable.storageKeyAttr // makes the attribute known by name
    if (path.exists()) {
      val stored = json.decodeFromString<StoredDb>(path.readText()).entities
      // Every stored id maps to a new id, and references are remapped through the same map. For
      // example, stored ids 5 and 9 become two fresh ids that cannot clash with ids already in the
      // database.
      val ids = stored.associate { it.id to Db.nextEid() }
      for (entity in stored) {
        // an entity whose ref target was not stored is dropped, as its target was deleted
        val refs = entity.refs.mapValues { ids[it.value] }
        if (null in refs.values) continue
        val id = ids.getValue(entity.id)
        // The non-null assertion holds because entities with a missing target were skipped above.
        pending[id] = StoredEntity(id, entity.type, entity.values, refs.mapValues { it.value!! })
      }
    }
  }

  @Synchronized
  fun reify(change: Change, type: EntityType<*>) {
    // filter builds a separate list, so removing entries from pending inside the loop does not
    // disturb the iteration.
    for (entity in pending.values.filter { it.type == type.ident }) {
      // Removed before the completeness check, so an incomplete entity is dropped for good and is
      // not saved again.
      pending.remove(entity.id)
      val record = HashMap<EntityAttribute<*, *>, Any>()
      record[Entity.Type] = type.eid
      for ((ident, value) in entity.values) {
        // Values with an unknown attribute ident are skipped, and so are values that fail to
        // decode, such as those whose attribute has no serializer.
        val attribute = EntityAttribute.attributesByIdent[ident] ?: continue
        record[attribute] = runCatching { decode(attribute, value) }.getOrNull() ?: continue
      }
      for ((ident, id) in entity.refs) {
        record[EntityAttribute.attributesByIdent[ident] ?: continue] = id
      }
      // The entity is inserted only when every Required attribute of its type got a value.
      val complete = type.attributes.all { it !is Attributes<*>.Required<*> || it in record }
      if (complete) change.insert(entity.id, record)
    }
  }

  @Synchronized
  fun save(snapshot: Snapshot) {
    // Pending entities are appended, so entities of types not registered yet survive every save.
    val entities = snapshot.records.mapNotNull { (eid, record) -> store(eid, record) } + pending.values
    val text = json.encodeToString(StoredDb.serializer(), StoredDb(entities))
    if (text == written) return
    path.parent.createDirectories()
    // Writes to "<name>.tmp" and then moves it over the file atomically, so the file is never seen
    // half-written.
    val temporary = path.resolveSibling("${path.fileName}.tmp")
    temporary.writeText(text)
    Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    written = text
  }

  private fun store(eid: EID, record: Record): StoredEntity? {
    // Only records tagged with this storage key are stored.
    if (record[Durable.storageKeyAttr] != key) return null
    val type = Db.typesByEid.getValue(record.getValue(Entity.Type) as EID)
    val values = HashMap<String, JsonElement>()
    val refs = HashMap<String, EID>()
    for ((attribute, value) in record) {
      when {
        // The type is stored as its ident, and transient attributes are not persisted.
        attribute == Entity.Type || attribute.kind == EntityAttribute.Kind.TRANSIENT -> {}
        // A reference is stored as the raw id and remapped when loaded.
        attribute.kind == EntityAttribute.Kind.REF -> refs[attribute.ident] = value as EID
        else -> values[attribute.ident] = encode(attribute, value)
      }
    }
    return StoredEntity(eid, type.ident, values, refs)
  }

  @Suppress("UNCHECKED_CAST")
  private fun encode(attribute: EntityAttribute<*, *>, value: Any): JsonElement {
    val serializer = attribute.serializer as KSerializer<Any>
    // A Many attribute's set becomes a JSON array of its encoded elements.
    return if (attribute is Attributes<*>.Many<*>) JsonArray((value as Set<Any>).map { json.encodeToJsonElement(serializer, it) })
    else json.encodeToJsonElement(serializer, value)
  }

  private fun decode(attribute: EntityAttribute<*, *>, value: JsonElement): Any {
    val serializer = attribute.serializer!!
    // Decodes into a LinkedHashSet, keeping the file's element order. A missing serializer throws
    // here, and reify then skips the value.
    return if (attribute is Attributes<*>.Many<*>) value.jsonArray.mapTo(LinkedHashSet()) { json.decodeFromJsonElement(serializer, it) }
    else json.decodeFromJsonElement(serializer, value)
  }
}
