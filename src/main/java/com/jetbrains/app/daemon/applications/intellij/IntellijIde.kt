package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import kotlinx.serialization.builtins.serializer

/**
 * An IDE installation, known by its install directory (an IDE announced itself from there, or a frontend was installed there).
 */
class IntellijIde(override val eid: EID) : Entity {
  val installDirectory: String by installDirectoryAttr

  companion object : DurableEntityType<IntellijIde>(IntellijIde::class.qualifiedName!!, "", ::IntellijIde) {
    private val installDirectoryAttr = requiredValue("installDirectory", String.serializer(), Indexing.UNIQUE)

    suspend fun createOrUpdate(installDirectory: String): IntellijIde = change {
      upsert(installDirectoryAttr, installDirectory) {
        it[Durable.storageKeyAttr] = daemonStorageKey
      }
    }
  }
}
