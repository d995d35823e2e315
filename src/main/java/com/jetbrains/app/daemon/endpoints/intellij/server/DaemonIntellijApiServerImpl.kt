/*
 * Serves the daemon's IntelliJ endpoints: it records IDE processes that announce themselves, lists
 * stored workspaces, and upserts workspaces and open-with tool entries. Each handler logs the
 * request and maps the request model into domain entities, doing its writes inside a `change`
 * block. It then maps the results back to response models, which carry entity ids as strings.
 */
package com.jetbrains.app.daemon.endpoints.intellij.server

import com.jetbrains.app.daemon.applications.intellij.IntellijAppMode
import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.applications.intellij.IntellijIdeProcess
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijIdeDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertResponse
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertResponse
import com.jetbrains.app.daemon.endpoints.runtime.server.queryString
import com.jetbrains.app.daemon.products.intellij.workspaces.IntelliJWorkspaceEntity
import com.jetbrains.app.daemon.products.intellij.workspaces.OpenWithLocalIntelliJ
import com.jetbrains.app.daemon.products.intellij.workspaces.ProductCode
import com.jetbrains.app.environments.LocalEnvironmentEntity
import com.jetbrains.app.logger.info
import fleet.kernel.change
import java.nio.file.Paths
import kotlin.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

class DaemonIntellijApiServerImpl : DaemonIntellijApiServer {
  override suspend fun intellijDiscover(request: IntellijIdeDiscoveryRequest) {
    LOG.info("/intellij/discover $request")
    // NonCancellable keeps a cancelled caller from stopping the work after the IDE record exists
    // but before its process is recorded.
    withContext(NonCancellable) {
      val ide = IntellijIde.createOrUpdate(installDirectory = request.installDirectory)
      change {
        val mode = when (request.appMode) {
          IntellijIdeDiscoveryRequest.AppMode.monolith -> IntellijAppMode.Monolith
          IntellijIdeDiscoveryRequest.AppMode.headless -> IntellijAppMode.Headless
          IntellijIdeDiscoveryRequest.AppMode.remoteDevHost -> IntellijAppMode.RemoteDevBackend
          IntellijIdeDiscoveryRequest.AppMode.frontend -> IntellijAppMode.Frontend
          // This case throws inside `change`, so no process record is written, although the IDE
          // record from the line above already exists.
          IntellijIdeDiscoveryRequest.AppMode.unknown_default_open_api ->
            error("Unknown app mode received in request}")
        }
        IntellijIdeProcess.createOrUpdate(ide, pid = request.pid, appMode = mode)
      }
    }
  }

  override suspend fun listWorkspaces(id: List<String>?): List<IntellijWorkspace> {
    LOG.info("GET /intellij/workspaces${queryString("id" to id)}")
    // A null `id` means no filter, so every workspace is returned; an empty list gives an empty
    // set, which matches nothing.
    val idSet = id?.map { workspaceId(it) }?.toSet()
    return IntelliJWorkspaceEntity.all()
      .asSequence()
      .filter { idSet == null || idSet.contains(it.id) }
      .map { convert(it) }
      .toList()
  }

  override suspend fun batchUpsertWorkspaces(request: IntellijWorkspacesBatchUpsertRequest): IntellijWorkspacesBatchUpsertResponse {
    LOG.info("POST /intellij/workspaces workspaces.size=${request.workspaces.size}")
    val ids = change {
      request.workspaces.map { w ->
        val lastModified = w.lastModified?.let { Instant.fromEpochMilliseconds(it) }
        // Missing product codes become an empty set, and repeated codes collapse into one.
        val productCodes = w.productCodes?.map { ProductCode(it) }?.toSet() ?: emptySet()
        // Every workspace from this endpoint is attached to the single local environment.
        val entity = IntelliJWorkspaceEntity.upsert(
          path = w.path,
          title = w.title,
          environment = LocalEnvironmentEntity.single(),
          productCodes = productCodes,
          lastModified = lastModified,
        )
        // The returned ids keep request order, one for each submitted workspace.
        entity.id.toString()
      }
    }
    return IntellijWorkspacesBatchUpsertResponse {
      this.ids = ids
    }
  }

  override suspend fun upsertOpenMethod(request: IntellijOpenMethodUpsertRequest): IntellijOpenMethodUpsertResponse {
    LOG.info("POST /intellij/open-methods $request")
    // The path is parsed before `change`, so a malformed path fails without writing anything.
    val toolPath = Paths.get(request.toolPath)
    val entity = change {
      OpenWithLocalIntelliJ.upsert(
        toolPath = toolPath,
        productCode = ProductCode(request.productCode),
        toolName = request.toolName,
      )
    }
    return IntellijOpenMethodUpsertResponse {
      this.id = entity.id.toString()
    }
  }
}

internal val LOG = Logger.tag("DaemonIntellijApiServer")
