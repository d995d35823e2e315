/*
 * Registers the IntelliJ workspace and environment entity types and seeds the local environment,
 * all within one change.
 */
package com.jetbrains.app.daemon.products.intellij.workspaces.impl

import com.jetbrains.app.daemon.products.intellij.workspaces.IntelliJWorkspaceEntity
import com.jetbrains.app.daemon.products.intellij.workspaces.OpenWithLocalIntelliJ
import com.jetbrains.app.daemon.products.intellij.workspaces.OpenWithRemoteIntelliJ
import com.jetbrains.app.daemon.products.intellij.workspaces.SshEnvironmentEntity
import com.jetbrains.app.environments.LocalEnvironmentEntity
import com.jetbrains.app.environments.ProviderEntity
import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.change

suspend fun initIntelliJWorkspaces() {
  change {
    register(IntelliJWorkspaceEntity)
    register(OpenWithLocalIntelliJ)
    register(OpenWithRemoteIntelliJ)
    register(ProviderEntity)
    register(LocalEnvironmentEntity)
    register(SshEnvironmentEntity)
    // Runs after every register call in the same change block, so LocalEnvironmentEntity is
    // already registered before its upsert.
    precreateLocalEnvironmentEntities()
  }
}

/**
 * We create the local environment entity when the workspaces are initialized.
 */
private fun ChangeScope.precreateLocalEnvironmentEntities() {
  // Uses the enclosing ChangeScope as this, so it can only be called from inside a change block
  // such as initIntelliJWorkspaces.
  LocalEnvironmentEntity.upsert(this)
}
