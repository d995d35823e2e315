/*
 * Stores environment providers as durable daemon entities, keyed by a unique ProviderId and
 * carrying a display name.
 */
package com.jetbrains.app.environments

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

@Serializable
data class ProviderId(val value: String) {
  /**
   * Prints the bare value, so the id local reads as local in messages.
   */
  override fun toString(): String = value
}

/**
 * What gives access to an environment (this machine, SSH, ...), by a stable id and a display name.
 */
class ProviderEntity(override val eid: EID) : Entity {
  val id: ProviderId by idAttr
  val name: String by nameAttr

  companion object : DurableEntityType<ProviderEntity>(ProviderEntity::class.qualifiedName!!, "", ::ProviderEntity) {
    private val idAttr = requiredValue("id", ProviderId.serializer(), Indexing.UNIQUE)
    private val nameAttr = requiredValue("name", String.serializer())

    context(_: ChangeScope)
    /**
     * Finds the provider through the unique id index or creates it; either way the name is
     * overwritten and the storage key set, so repeated calls with one id keep one entity.
     */
    fun upsert(id: ProviderId, name: String): ProviderEntity = upsert(idAttr, id) {
      it[nameAttr] = name
      it[Durable.storageKeyAttr] = daemonStorageKey
    }
  }
}
