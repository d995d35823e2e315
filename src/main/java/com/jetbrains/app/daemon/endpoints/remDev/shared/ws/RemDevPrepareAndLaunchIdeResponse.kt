/*
 * Lists every message the daemon sends on the prepare-and-launch socket, told apart by serial
 * name. An ask message is answered by the caller's decision request, and an auth request by an
 * auth-response. State and client download messages only report progress. The client download
 * messages mirror the internal download events but under their own serial names.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the daemon sends on the prepare-and-launch WebSocket; it ends with a finished or an error message. */
@Serializable
sealed interface RemDevPrepareAndLaunchIdeResponse {
    @Serializable
    @SerialName("ask")
    data class RemDevPrepareAndLaunchIdeAsk(
        val scenario: String,
        val ideName: String,
        val buildNumber: String,
    ) : RemDevPrepareAndLaunchIdeResponse

    @Serializable
    @SerialName("auth-request")
    data class RemDevPrepareAndLaunchAuthRequest(val event: PromptEvent) : RemDevPrepareAndLaunchIdeResponse

    /**
     * channelId is always set, while toolId, version, buildNumber and progress may be null.
     */
    @Serializable
    @SerialName("state")
    data class RemDevPrepareAndLaunchIdeStateUpdate(
        val channelId: String,
        val toolId: String?,
        val version: String?,
        val buildNumber: String?,
        val channelState: DaemonChannelStateModel,
        val progress: Double?,
    ) : RemDevPrepareAndLaunchIdeResponse

    @Serializable
    @SerialName("frontend-download-progress")
    data class FrontendDownloadProgress(
        val buildNumber: String,
        val step: FrontendDownloadProgressStep,
        val progress: Double?,
    ) : RemDevPrepareAndLaunchIdeResponse

    @Serializable
    @SerialName("frontend-download-error")
    data class FrontendDownloadError(
        val buildNumber: String,
        val error: FrontendDownloadErrorType,
    ) : RemDevPrepareAndLaunchIdeResponse

    /**
     * Sent last on success; buildNumber and channelId name what was launched.
     */
    @Serializable
    @SerialName("finished")
    data class RemDevPrepareAndLaunchIdeFinished(
        val buildNumber: String,
        val channelId: String,
    ) : RemDevPrepareAndLaunchIdeResponse

    /**
     * Sent last on failure, with the reason as a LaunchError.
     */
    @Serializable
    @SerialName("error")
    data class RemDevPrepareAndLaunchIdeError(val error: LaunchError) : RemDevPrepareAndLaunchIdeResponse
}
