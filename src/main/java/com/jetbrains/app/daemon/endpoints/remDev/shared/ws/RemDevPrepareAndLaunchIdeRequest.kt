package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the caller sends on the prepare-and-launch WebSocket: one start request first, then the
 * decisions it is asked for and the answers to SSH prompts.
 */
@Serializable
sealed interface RemDevPrepareAndLaunchIdeRequest {
    @Serializable
    @SerialName("start")
    data class RemDevPrepareAndLaunchIdeStartRequest(
        val toolId: String,
        val buildNumber: String,
        val target: RemDevLaunchTarget,
        val frontendEelRoot: String? = null,
        val lightAllowed: Boolean? = null,
    ) : RemDevPrepareAndLaunchIdeRequest

    /** The answer to an [RemDevPrepareAndLaunchIdeResponse.RemDevPrepareAndLaunchIdeAsk]: "install", "update" or "use". */
    @Serializable
    @SerialName("decision")
    data class RemDevPrepareAndLaunchIdeDecision(val decision: String) : RemDevPrepareAndLaunchIdeRequest

    @Serializable
    @SerialName("auth-response")
    data class RemDevPrepareAndLaunchAuthResponse(val response: PromptResponse) : RemDevPrepareAndLaunchIdeRequest
}
