/*
 * Models a way to open a workspace: each subtype decides whether it can open a workspace and then
 * opens it. Every subtype registers a Type that adds a unique id and a title. The companion
 * collects all registered Types so callers can list, query or find methods across every subtype
 * together.
 */
package com.jetbrains.app.workspaces.open

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rete.Many
import fleet.kernel.rete.Query
import fleet.kernel.rete.each
import fleet.kernel.rete.union
import kotlinx.serialization.builtins.serializer
import kotlin.reflect.KClass
import kotlin.uuid.Uuid

abstract class OpenMethodEntity : Entity {
  /**
   * Reads the entity's runtime type, so the attribute lookups use the Type of the subtype that
   * built this entity.
   */
  private val type: Type<OpenMethodEntity>
    get() = getRequired(Entity.Type) as Type<OpenMethodEntity>

  val id: OpenMethodId
    get() = getRequired(type.idAttr)

  val title: String
    get() = getRequired(type.titleAttr)

  context(scope: ChangeScope)
  fun setTitle(title: String): Unit =
    set(type.titleAttr, title)

  abstract suspend fun canOpen(workspace: WorkspaceEntity): Boolean

  abstract suspend fun open(workspace: WorkspaceEntity): Boolean

  /**
   * The type name is the class's qualified name, so a Type without one, such as an anonymous
   * class, fails at construction.
   */
  abstract class Type<E : OpenMethodEntity>(
    clazz: KClass<out Type<E>>,
    cons: (Int) -> E,
  ) : DurableEntityType<E>(
    checkNotNull(clazz.qualifiedName) { "$clazz does not have a qualified name" },
    "",
    cons,
  ) {
    // The unique index lets findById resolve an id to one entity; when none is given, the lambda
    // supplies a new UUIDv7.
    val idAttr: Required<OpenMethodId> =
      requiredValue("id", OpenMethodId.serializer(), Indexing.UNIQUE) { OpenMethodId(Uuid.generateV7()) }

    val titleAttr: Required<String> = requiredValue("title", String.serializer())

    // Subtype builders call this to set the title and the daemon storage key on a new entity.
    protected fun EntityBuilder.Target<E>.fill(title: String) {
      this[titleAttr] = title
      this[Durable.storageKeyAttr] = daemonStorageKey
    }
  }

  companion object {
    private val openMethodTypes: List<OpenMethodEntity.Type<*>>
      get() = EntityType.all().filterIsInstance<OpenMethodEntity.Type<*>>()

    fun all(): Collection<OpenMethodEntity> =
      openMethodTypes.flatMap { it.all() }

    /**
     * Unions one query per Type; reduce throws when no Type is registered.
     */
    fun each(): Query<Many, OpenMethodEntity> =
      openMethodTypes.map { each(it) }.reduce(Query<Many, OpenMethodEntity>::union)

    /**
     * Checks Types in EntityType.all() order and returns the first match.
     */
    fun findById(id: OpenMethodId): OpenMethodEntity? =
      openMethodTypes.firstNotNullOfOrNull { it.idAttr.entity(id) }
  }
}
