/*
 * Models this machine as an environment, created on demand under the fixed local provider.
 */
package com.jetbrains.app.environments

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID

/**
 * This machine. There is one, created when the workspaces are initialized.
 */
class LocalEnvironmentEntity(override val eid: EID) : EnvironmentEntity() {
  companion object : EnvironmentEntity.Type<LocalEnvironmentEntity>(LocalEnvironmentEntity.Companion::class, ::LocalEnvironmentEntity) {
    val PROVIDER_ID = ProviderId("local")

    /**
     * Reuses the existing entity, otherwise creates one named Local whose provider is upserted by
     * PROVIDER_ID.
     */
    fun upsert(changeScope: ChangeScope): LocalEnvironmentEntity = with(changeScope) {
      singleOrNull() ?: new {
        it.fill("Local", ProviderEntity.upsert(PROVIDER_ID, "Local"))
      }
    }
  }
}
