/*
 * Records each running IDE process by its pid, together with its IntellijIde and the mode it runs
 * in. createOrUpdate needs a ChangeScope, so it is called inside change.
 */
package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/**
 * Serializable so appModeAttr can store it as an attribute value.
 */
@Serializable
enum class IntellijAppMode { Monolith, Headless, RemoteDevBackend, Frontend }

/**
 * A running process of an [IntellijIde], by its pid; kept only while the daemon runs.
 */
class IntellijIdeProcess(override val eid: EID) : Entity {
  val ide: IntellijIde by ideAttr
  val pid: Long by pidAttr
  val appMode: IntellijAppMode by appModeAttr

  companion object : EntityType<IntellijIdeProcess>(IntellijIdeProcess::class.qualifiedName!!, "", ::IntellijIdeProcess) {
    private val ideAttr = requiredRef<IntellijIde>("ide")
    /**
     * Because pid is unique, upsert finds the existing entity. A second createOrUpdate with the
     * same pid overwrites ide and appMode instead of adding a second process.
     */
    private val pidAttr = requiredValue("pid", Long.serializer(), Indexing.UNIQUE)
    private val appModeAttr = requiredValue("appMode", IntellijAppMode.serializer())

    context(_: ChangeScope)
    fun createOrUpdate(ide: IntellijIde, pid: Long, appMode: IntellijAppMode): IntellijIdeProcess = upsert(pidAttr, pid) {
      it[ideAttr] = ide
      it[appModeAttr] = appMode
    }
  }
}
