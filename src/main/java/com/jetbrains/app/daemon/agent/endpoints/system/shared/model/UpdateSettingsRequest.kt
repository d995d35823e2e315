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
