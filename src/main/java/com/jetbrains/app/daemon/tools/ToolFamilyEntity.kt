package com.jetbrains.app.daemon.tools

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import kotlinx.serialization.builtins.serializer

/** A family of tools (e.g. the IntelliJ-based IDEs) whose running processes the daemon knows; kept only while the daemon runs. */
class ToolFamilyEntity(override val eid: EID) : Entity {
  val id: String by idAttr

  companion object : EntityType<ToolFamilyEntity>(ToolFamilyEntity::class.qualifiedName!!, "", ::ToolFamilyEntity) {
    private val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)

    context(_: ChangeScope)
    fun createOrUpdate(id: String): ToolFamilyEntity = upsert(idAttr, id) {}
  }
}
