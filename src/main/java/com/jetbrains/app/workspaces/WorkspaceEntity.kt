/*
 * Models workspaces as durable database entities whose attributes belong to a per-subclass Type.
 * Every accessor first looks up the entity's own Type through its Entity.Type attribute, then
 * reads that Type's attribute, so each concrete workspace kind keeps separate attribute objects
 * under the same names. Subtypes build new entities with fill, and the companion searches across
 * all registered workspace Types.
 */
package com.jetbrains.app.workspaces

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.environments.EnvironmentEntity
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

abstract class WorkspaceEntity : Entity {
  /**
   * Resolves the concrete Type this entity was created under; all accessors below read through it.
   */
  @Suppress("UNCHECKED_CAST")
  private val type: Type<WorkspaceEntity>
    get() = getRequired(Entity.Type) as Type<WorkspaceEntity>
  open val roots: Set<String> get() = emptySet()

  val id: WorkspaceId
    get() = getRequired(type.idAttr)

  val title: String
    get() = getRequired(type.titleAttr)

  val location: String
    get() = getRequired(type.locationAttr)

  val lastModified: Instant?
    get() = getOptional(type.lastModifiedAttr)

  val environment: EnvironmentEntity
    get() = getRequired(type.environmentAttr)

  /**
   * Updates the last modified timestamp for this workspace.
   * If [timestamp] is not older than the current value, or if the current value is null, it is updated.
   * Otherwise, newer value is retained.
   */
  context(_: ChangeScope)
  fun updateLastModified(timestamp: Instant?) {
    val lastModified = lastModified
    // Example: with 10:00 stored, an incoming 11:00 is written, while an incoming 09:00 or null
    // keeps 10:00; with nothing stored, any incoming value, null included, is written.
    if (lastModified == null || (timestamp != null && lastModified <= timestamp)) {
      this@WorkspaceEntity[type.lastModifiedAttr] = timestamp
    }
  }

  abstract class Type<E : WorkspaceEntity>(clazz: KClass<out Type<E>>, cons: (eid: Int) -> E) :
    DurableEntityType<E>(clazz.qualifiedName ?: error("$clazz does not have a qualified name"), "", cons) {
    /**
     * Indexed as unique so findById can look entities up by this value; the lambda supplies a
     * time-ordered version-7 UUID as the default.
     */
    val idAttr: Required<WorkspaceId> = requiredValue("id", WorkspaceId.serializer(), Indexing.UNIQUE) { WorkspaceId(Uuid.generateV7()) }
    internal val titleAttr: Required<String> = requiredValue("title", String.serializer())
    internal val locationAttr: Required<String> = requiredValue("location", String.serializer())
    internal val lastModifiedAttr: Optional<Instant> = optionalValue("lastModified", Instant.serializer())
    val environmentAttr: Required<EnvironmentEntity> = requiredRef("environment")

    protected fun EntityBuilder.Target<E>.fill(
      title: String,
      location: String,
      environment: EnvironmentEntity,
      lastModified: Instant? = null,
    ) {
      this[titleAttr] = title
      this[locationAttr] = location
      this[environmentAttr] = environment
      this[lastModifiedAttr] = lastModified
      this[Durable.storageKeyAttr] = daemonStorageKey
    }
  }

  companion object {
    private fun getWorkspaceTypes(): List<Type<*>> =
      EntityType.all().filterIsInstance<Type<*>>()

    @Suppress("unused")
    fun all(): Collection<WorkspaceEntity> =
      getWorkspaceTypes()
        .flatMap { it.all() }

    /**
     * Checks each workspace Type in EntityType.all order and returns the first match, or null when
     * no Type holds the id.
     */
    fun findById(id: WorkspaceId): WorkspaceEntity? =
      getWorkspaceTypes()
        .firstNotNullOfOrNull { et ->
          entity(et.idAttr, id)
        }
  }
}
