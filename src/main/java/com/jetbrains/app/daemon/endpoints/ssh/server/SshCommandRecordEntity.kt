package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

/**
 * An ssh process the daemon runs for a client, kept in the daemon's database until it ends, so that one left
 * running by a daemon that stopped is found at the next start: [pid] and [startEpochMillis] tell it from a later
 * process of the same pid.
 */
class SshCommandRecordEntity(override val eid: EID) : Entity {
  val processId: String by processIdAttr
  val pid: Long by pidAttr
  val startEpochMillis: Long? by startEpochMillisAttr
  val command: String by commandAttr

  companion object : DurableEntityType<SshCommandRecordEntity>(SshCommandRecordEntity::class.qualifiedName!!, "", ::SshCommandRecordEntity) {
    private val processIdAttr = requiredValue("processId", String.serializer(), Indexing.UNIQUE)
    private val pidAttr = requiredValue("pid", Long.serializer())
    private val startEpochMillisAttr = optionalValue("startEpochMillis", Long.serializer())
    private val commandAttr = requiredValue("command", String.serializer())

    context(_: ChangeScope)
    fun create(processId: String, pid: Long, startEpochMillis: Long?, command: String): SshCommandRecordEntity =
      upsert(processIdAttr, processId) {
        it[pidAttr] = pid
        it[startEpochMillisAttr] = startEpochMillis
        it[commandAttr] = command
        it[Durable.storageKeyAttr] = daemonStorageKey
      }
  }
}
