package com.jetbrains.app.daemon.applications

import com.jetbrains.app.daemon.os.desktop.SystemUriSchemeHandler
import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.daemon.uri.handler.shared.FallbackUriHandler
import com.jetbrains.app.daemon.uri.handler.shared.debugInfo
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.worker.periodicWorker
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.builtins.serializer

private val LOG = Logger.tag("jetbrains-app")

/** The JetBrains app installed on this machine: the app that took `jetbrains://` URIs before the daemon (at most one). */
class JetBrainsApp(override val eid: EID) : Entity {
  /** Its executable, or its bundle on macOS. */
  val installationPath: String by installationPathAttr

  companion object : DurableEntityType<JetBrainsApp>(JetBrainsApp::class.qualifiedName!!, "", ::JetBrainsApp) {
    private val installationPathAttr = requiredValue("installationPath", String.serializer(), Indexing.UNIQUE)

    context(_: ChangeScope)
    fun createOrUpdate(installationPath: String): JetBrainsApp {
      all().filter { it.installationPath != installationPath }.forEach { it.delete() }
      return upsert(installationPathAttr, installationPath) {
        it[Durable.storageKeyAttr] = daemonStorageKey
      }
    }
  }
}

/** A running process of the [JetBrainsApp] that the daemon started; kept only while the daemon runs. */
class JetBrainsAppProcess(override val eid: EID) : Entity {
  val pid: Long by pidAttr

  companion object : EntityType<JetBrainsAppProcess>(JetBrainsAppProcess::class.qualifiedName!!, "", ::JetBrainsAppProcess) {
    private val pidAttr = requiredValue("pid", Long.serializer(), Indexing.UNIQUE)

    context(_: ChangeScope)
    fun createOrUpdate(pid: Long): JetBrainsAppProcess = upsert(pidAttr, pid) {}
  }
}

/** Finds the [JetBrainsApp] the way this OS knows it. */
interface SystemJetBrainsAppLocator {
  /** The app the system hands `jetbrains://` URIs to, unless that is the daemon itself (then `null`). */
  suspend fun findAppInstallationPath(): Path?
}

/** Keeps [JetBrainsApp] up to date: the app found now, else the one found before while it is still there. */
suspend fun SystemJetBrainsAppLocator.lookForAppInstallationPath() {
  val found = findAppInstallationPath()
  LOG.info("JetBrains app found: $found")
  change {
    if (found != null) JetBrainsApp.createOrUpdate(found.toString())
    else JetBrainsApp.all().filter { !Path(it.installationPath).exists() }.forEach { it.delete() }
  }
}

/** URIs that no running process takes start the [JetBrainsApp] with them. */
suspend fun registerJetBrainsAppFallbackUriHandler(systemUriSchemeHandler: SystemUriSchemeHandler) {
  change {
    FallbackUriHandler.set { uri ->
      val app = JetBrainsApp.singleOrNull() ?: error("No JetBrains app is installed to take '${uri.debugInfo()}'")
      val process = systemUriSchemeHandler.launchApp(Path(app.installationPath), uri)
      LOG.info("Started ${app.installationPath} (pid ${process.pid()})")
      change { JetBrainsAppProcess.createOrUpdate(process.pid()) }
    }
  }
}

/** Drops the [JetBrainsAppProcess]es that ended. */
fun CoroutineScope.launchJetBrainsAppProcessWorker(): Job =
  periodicWorker("jetbrains-app-process-watcher", period = processWatchPeriod) {
    val ended = JetBrainsAppProcess.all().filter { !isProcessAlive(it.pid) }
    if (ended.isNotEmpty()) change { ended.forEach { it.delete() } }
  }

internal val processWatchPeriod = 10.seconds

internal fun isProcessAlive(pid: Long): Boolean = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
