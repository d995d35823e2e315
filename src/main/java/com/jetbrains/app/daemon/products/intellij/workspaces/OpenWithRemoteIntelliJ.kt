/*
 * Keeps a database entity for opening workspaces remotely, tied to one environment and one product
 * code. canOpen accepts only IntelliJ workspaces in the same environment that list that product
 * code. open logs an error and returns false in every case. upsert in the companion must run
 * inside a ChangeScope; it reuses the entity for that environment and code, else creates one.
 */
package com.jetbrains.app.daemon.products.intellij.workspaces

import com.jetbrains.app.environments.EnvironmentEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.app.workspaces.open.OpenMethodId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity

private val LOG = Logger.tag("OpenWithRemoteIntelliJ")

class OpenWithRemoteIntelliJ(override val eid: EID) : OpenMethodEntity() {
  val environment: EnvironmentEntity by environmentAttr
  val productCode: ProductCode by productCodeAttr

  // All three checks must pass; the type check smart-casts workspace so its environment and
  // productCodes can be read.
  override suspend fun canOpen(workspace: WorkspaceEntity): Boolean =
    workspace is IntelliJWorkspaceEntity &&
    environment.id == workspace.environment.id &&
    productCode in workspace.productCodes

  override suspend fun open(workspace: WorkspaceEntity): Boolean {
    // Other workspace types return false here without logging anything.
    if (workspace !is IntelliJWorkspaceEntity) return false

    LOG.error("Opening remote IntelliJ workspaces is only supported with /rem-dev/workspaces/{workspaceId}/open endpoint")
    return false
  }

  companion object : OpenMethodEntity.Type<OpenWithRemoteIntelliJ>(OpenWithRemoteIntelliJ.Companion::class, ::OpenWithRemoteIntelliJ) {
    private val environmentAttr = requiredRef<EnvironmentEntity>("environment")
    private val productCodeAttr = requiredValue("productCode", ProductCode.serializer())

    context(_: ChangeScope)
    /**
     * A repeat call with the same environment and productCode only sets the title of the existing
     * entity to toolName, so it does not add a second entity.
     */
    fun upsert(environment: EnvironmentEntity, productCode: ProductCode, toolName: String): OpenWithRemoteIntelliJ =
      findByEnvironmentAndProductCode(environment, productCode)?.also { it.setTitle(toolName) }
      ?: new {
        it.fill(toolName)
        it[productCodeAttr] = productCode
        it[environmentAttr] = environment
      }

    fun findById(id: OpenMethodId): OpenWithRemoteIntelliJ? = idAttr.entity(id)

    fun findByEnvironmentAndProductCode(environment: EnvironmentEntity, productCode: ProductCode): OpenWithRemoteIntelliJ? =
      environmentAttr.entities(environment).firstOrNull { it.productCode == productCode }
  }
}
