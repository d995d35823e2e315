/*
 * Defines the shared shape of environment entities: each concrete kind has a Type companion, and
 * the base class reads id, name and provider through whichever Type the entity was created under.
 * Subclass types build entities with fill, while id gets a random UUID unless one is given.
 */
package com.jetbrains.app.environments

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.getRequired
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlin.reflect.KClass
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

/**
 * A place where workspaces live: this machine, or a remote host reached through a provider.
 */
abstract class EnvironmentEntity : Entity {
  /**
   * The entity's own type is read back from its Entity.Type attribute, so these accessors work for
   * every subclass without overriding.
   */
  @Suppress("UNCHECKED_CAST")
  private val type: Type<EnvironmentEntity>
    get() = getRequired(Entity.Type) as Type<EnvironmentEntity>

  val id: Uuid
    get() = getRequired(type.idAttr)

  val name: String
    get() = getRequired(type.nameAttr)

  val provider: ProviderEntity
    get() = getRequired(type.providerAttr)

  abstract class Type<E : EnvironmentEntity>(clazz: KClass<out Type<E>>, cons: (eid: EID) -> E) :
    DurableEntityType<E>(clazz.qualifiedName ?: error("$clazz does not have a qualified name"), "", cons) {
    val idAttr: Required<Uuid> = requiredValue("id", Uuid.serializer(), Indexing.UNIQUE) { Uuid.random() }
    internal val nameAttr: Required<String> = requiredValue("name", String.serializer())
    internal val providerAttr: Required<ProviderEntity> = requiredRef("provider")

    // Sets the daemon storage key along with name and provider, so every environment made through
    // fill is stored with the daemon's durable data.
    protected fun EntityBuilder.Target<E>.fill(name: String, provider: ProviderEntity) {
      this[nameAttr] = name
      this[providerAttr] = provider
      this[Durable.storageKeyAttr] = daemonStorageKey
    }
  }

  companion object {
    /**
     * Keeps only the known entity types that extend Type and concatenates their entities, so every
     * environment kind comes back in one list.
     */
    fun all(): Collection<EnvironmentEntity> =
      EntityType.all().filterIsInstance<Type<*>>().flatMap { it.all() }
  }
}
