package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.Serializable

/**
 * Settings sent to the agent's `/updateSettings`. No caller sets a setting yet, so it carries none.
 */
@Serializable
class UpdateSettingsRequest {
    class Builder {
        internal fun build(): UpdateSettingsRequest = UpdateSettingsRequest()
    }
}

/*
 * Applies the given block to a new Builder, then returns its build() result.
 */
public fun UpdateSettingsRequest(block: UpdateSettingsRequest.Builder.() -> Unit): UpdateSettingsRequest =
  UpdateSettingsRequest.Builder().apply(block).build()
