package com.jetbrains.app.daemon.uri.handler.shared

import com.jetbrains.app.daemon.applications.isProcessAlive
import com.jetbrains.app.daemon.tools.ToolFamilyEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import fleet.kernel.change
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.builtins.serializer

private val LOG = Logger.tag("uri-handler")

/** Acts on a `jetbrains://` URI. */
fun interface UriHandler {
  suspend fun handleUri(uri: URI)
}

/** A running process of a [ToolFamilyEntity] that takes `jetbrains://` URIs through [handler]; kept only while the daemon runs. */
class ProcessUriHandlerHolder(override val eid: EID) : Entity {
  val pid: Long by pidAttr
  val toolFamily: ToolFamilyEntity by toolFamilyAttr
  val handler: UriHandler? by handlerAttr

  companion object : EntityType<ProcessUriHandlerHolder>(ProcessUriHandlerHolder::class.qualifiedName!!, "", ::ProcessUriHandlerHolder) {
    private val pidAttr = requiredValue("pid", Long.serializer(), Indexing.UNIQUE)
    private val toolFamilyAttr = requiredRef<ToolFamilyEntity>("toolFamily")
    private val handlerAttr = optionalTransient<UriHandler>("handler")

    context(_: ChangeScope)
    fun createOrUpdate(pid: Long, toolFamily: ToolFamilyEntity, handler: UriHandler): ProcessUriHandlerHolder = upsert(pidAttr, pid) {
      it[toolFamilyAttr] = toolFamily
      it[handlerAttr] = handler
    }
  }
}

/** The handler of the URIs that no running process takes (at most one). */
class FallbackUriHandler(override val eid: EID) : Entity {
  val handler: UriHandler? by handlerAttr

  companion object : EntityType<FallbackUriHandler>(FallbackUriHandler::class.qualifiedName!!, "", ::FallbackUriHandler) {
    private val handlerAttr = optionalTransient<UriHandler>("handler")

    context(cs: ChangeScope)
    fun set(handler: UriHandler): FallbackUriHandler {
      all().forEach { it.delete() }
      return new { it[handlerAttr] = handler }
    }
  }
}

/**
 * Hands [uri] to the newest live process that takes URIs; holders of processes that ended are dropped.
 * When no process takes it, the [FallbackUriHandler] gets it.
 */
suspend fun handleUri(uri: URI) {
  LOG.info("Handling '${uri.debugInfo()}'")
  val holders = ProcessUriHandlerHolder.all().sortedByDescending { it.eid }
  for (holder in holders) {
    val pid = holder.pid
    if (!isProcessAlive(pid)) {
      change { holder.delete() }
      continue
    }
    val handler = holder.handler ?: continue
    try {
      handler.handleUri(uri)
      LOG.info("URI is handed to process $pid (${holder.toolFamily.id})")
      return
    } catch (t: Throwable) {
      currentCoroutineContext().ensureActive()
      LOG.warn("Process $pid failed to take the URI", t)
    }
  }
  val fallback = FallbackUriHandler.singleOrNull()?.handler ?: error("No handler for '${uri.debugInfo()}'")
  fallback.handleUri(uri)
  LOG.info("URI is handed to the fallback handler")
}

/** The URI for logs: its query keeps the parameter names only, as values may be secrets. */
fun URI.debugInfo(): String {
  val names = rawQuery?.split('&')?.map { it.substringBefore('=') }
  return buildString {
    append(scheme).append("://").append(rawAuthority.orEmpty()).append(rawPath.orEmpty())
    if (names != null) append("?").append(names.joinToString("&") { "$it=…" })
  }
}
