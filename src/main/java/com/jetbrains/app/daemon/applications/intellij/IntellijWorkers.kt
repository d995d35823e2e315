/*
 * Runs background jobs that keep IDE and IDE-process entities in step with the machine and expose
 * running IDEs as URI handlers. One periodic worker forgets IDEs whose directory is gone. Another
 * drops processes whose pid is no longer alive. The provider creates the intellij tool family,
 * then registers a URI handler for each process entity and removes it when that entity's coroutine
 * is cancelled.
 */
package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.daemon.applications.isProcessAlive
import com.jetbrains.app.daemon.applications.processWatchPeriod
import com.jetbrains.app.daemon.tools.ToolFamilyEntity
import com.jetbrains.app.daemon.uri.handler.shared.ProcessUriHandlerHolder
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.worker.periodicWorker
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("intellij-workers")

const val INTELLIJ_TOOL_FAMILY = "intellij"

/** Forgets the IDE installations whose directory is gone and that run no process. */
fun CoroutineScope.intellijIdeCleanupWorker(): Job =
  periodicWorker("intellij-ide-cleanup", initialDelay = 1.minutes, period = 1.hours) {
    // An IDE that still has a process entity is kept, even if its directory no longer exists.
    val running = IntellijIdeProcess.all().map { it.ide }.toSet()
    val gone = IntellijIde.all().filter { it !in running && !Path(it.installDirectory).exists() }
    if (gone.isNotEmpty()) {
      LOG.info("Forgetting IDEs: ${gone.map { it.installDirectory }}")
      // All deletions go into one change, made after both lists were computed outside it.
      change { gone.forEach { it.delete() } }
    }
  }

/** Drops the IDE processes that ended. */
fun CoroutineScope.intellijProcessWatcherWorker(): Job =
  periodicWorker("intellij-process-watcher", period = processWatchPeriod) {
    // isProcessAlive gives false for a pid the OS does not know, so such entries count as ended.
    val ended = IntellijIdeProcess.all().filter { !isProcessAlive(it.pid) }
    if (ended.isNotEmpty()) {
      LOG.info("IDE processes ended: ${ended.map { it.pid }}")
      change { ended.forEach { it.delete() } }
    }
  }

/** Running IDE processes take `jetbrains://` URIs: their launcher hands the URI on to the running instance. */
fun CoroutineScope.registerIntellijToolFamilyProvider(): Job = launch {
  val family = change { ToolFamilyEntity.createOrUpdate(INTELLIJ_TOOL_FAMILY) }
  // Each process entity gets its own coroutine. The body only waits for cancellation and then
  // cleans up.
  launchOnEach(each(IntellijIdeProcess)) { process ->
    val ide = process.ide
    // ide and pid are read once, so the handler lambda never reads the entity again.
    val pid = process.pid
    val holder = change {
      ProcessUriHandlerHolder.createOrUpdate(pid, family) { uri -> invokeIntellijFrontendLaunch(ide, uri.toString()) }
    }
    try {
      awaitCancellation()
    } finally {
      // The coroutine is already cancelled here, so NonCancellable is what lets the suspending
      // change run. Without it, the holder would stay registered.
      withContext(NonCancellable) { change { holder.delete() } }
    }
  }
}
