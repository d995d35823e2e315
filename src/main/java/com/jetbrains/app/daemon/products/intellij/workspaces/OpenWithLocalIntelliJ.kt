/*
 * Registers a locally installed IDE executable as an open method and launches it on workspaces.
 * canOpen admits only IntelliJ workspaces in the local environment whose product codes include
 * this tool's code. open starts the tool as a separate process with the workspace root as its only
 * argument and discards its output. Tool paths are unique, so upsert updates the entity for a
 * known path instead of adding a second one. Failures to start are logged and reported as false.
 */
package com.jetbrains.app.daemon.products.intellij.workspaces

import com.jetbrains.app.environments.LocalEnvironmentEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.libraries.ex.serialization.PathSerializer
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Indexing
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("OpenWithLocalIntelliJ")

class OpenWithLocalIntelliJ(override val eid: Int) : OpenMethodEntity() {

  val toolPath: Path by toolPathAttr

  val productCode: ProductCode by productCodeAttr

  override suspend fun canOpen(workspace: WorkspaceEntity): Boolean = workspace is IntelliJWorkspaceEntity &&
                                                                      workspace.environment is LocalEnvironmentEntity &&
                                                                      productCode in workspace.productCodes

  override suspend fun open(workspace: WorkspaceEntity): Boolean {
    // Non-IntelliJ workspaces return false without launching anything. open does not recheck the
    // environment or the product code, so it relies on canOpen for those checks.
    if (workspace !is IntelliJWorkspaceEntity) return false
    val workspacePath = workspace.root

    // Starting a process is blocking, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
      try {
        ProcessBuilder(toolPath.toString(), workspacePath)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start()
        // True only means the process started. It is not waited on, so its exit status is never
        // checked.
        true
      }
      catch (ex: Exception) {
        LOG.error("Failed to open workspace id=${workspace.id}(path=$workspacePath) with '$title': ${ex.message}", ex)
        false
      }
    }
  }

  companion object : Type<OpenWithLocalIntelliJ>(OpenWithLocalIntelliJ.Companion::class, ::OpenWithLocalIntelliJ) {
    /**
     * The UNIQUE index on the path is what upsert matches on, so each executable maps to at most
     * one entity.
     */
    private val toolPathAttr = requiredValue("toolPath", PathSerializer, Indexing.UNIQUE)
    private val productCodeAttr = requiredValue("productCode", ProductCode.serializer())

    context(_: ChangeScope)
    fun upsert(toolPath: Path, productCode: ProductCode, toolName: String): OpenWithLocalIntelliJ = OpenWithLocalIntelliJ.upsert(toolPathAttr, toolPath) {
      it.fill(toolName)
      it[productCodeAttr] = productCode
    }
  }
}
