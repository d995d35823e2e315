/*
 * Models an IntelliJ workspace as a rhizomedb entity with one root path, a set of product codes
 * and an optional branch. The companion declares these attributes. Its upsert, which needs a
 * ChangeScope context, merges into the workspace found by path and environment or creates a new
 * one. find looks up by the indexed root and then filters by environment.
 */
package com.jetbrains.app.daemon.products.intellij.workspaces

import com.jetbrains.app.environments.EnvironmentEntity
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.WorkspaceId
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getMany
import com.jetbrains.rhizomedb.set
import kotlin.time.Instant
import kotlinx.serialization.builtins.serializer

class IntelliJWorkspaceEntity(override val eid: Int) : WorkspaceEntity() {

  val root: String by rootAttr

  /**
   * Exposes the single root as a one-element set.
   */
  override val roots: Set<String> get() = setOf(root)

  val productCodes: Set<ProductCode> by productCodesAttr

  val branch: String? by branchAttr

  companion object : Type<IntelliJWorkspaceEntity>(IntelliJWorkspaceEntity.Companion::class, ::IntelliJWorkspaceEntity) {
    private val rootAttr = requiredValue("root", String.serializer(), Indexing.INDEXED)
    private val productCodesAttr = manyValues("productCodes", ProductCode.serializer())
    private val branchAttr = optionalValue("branch", String.serializer())

    // An existing workspace only gains the new product codes; otherwise a new one is created.
    context(_: ChangeScope)
    fun upsert(
      path: String,
      title: String,
      environment: EnvironmentEntity,
      location: String? = null,
      productCodes: Set<ProductCode> = emptySet(),
      branch: String? = null,
      lastModified: Instant? = null,
    ): IntelliJWorkspaceEntity = find(path, environment)?.apply {
      // On this path the title, location and branch arguments are ignored. Product codes are
      // unioned: stored {A} plus passed {B} gives {A, B}, and passing an empty set leaves them
      // unchanged.
      this[productCodesAttr] = getMany(productCodesAttr) + productCodes
      updateLastModified(lastModified)
    } ?: IntelliJWorkspaceEntity.new {
      // Location falls back to the path when none is given.
      it.fill(title, location ?: path, environment, lastModified)
      it[rootAttr] = path
      it[productCodesAttr] = productCodes
      it[branchAttr] = branch
    }

    fun findById(id: WorkspaceId): IntelliJWorkspaceEntity? = entity(idAttr, id)

    /**
     * The same root can be stored under several environments, so the indexed lookup may return
     * many entities. Only the first whose environment matches is returned, or null if none does.
     */
    fun find(path: String, environment: EnvironmentEntity): IntelliJWorkspaceEntity? = entities(rootAttr, path).firstOrNull {
      it.environment == environment
    }
  }
}
