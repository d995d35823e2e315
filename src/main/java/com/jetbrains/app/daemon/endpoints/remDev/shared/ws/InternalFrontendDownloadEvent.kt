package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The events of the internal client download WebSocket; it ends with a finished or an error event. */
@Serializable
sealed interface InternalFrontendDownloadEvent {
    @Serializable
    @SerialName("progress")
    data class FrontendDownloadProgress(
        val buildNumber: String,
        val step: FrontendDownloadProgressStep,
        val progress: Double?,
    ) : InternalFrontendDownloadEvent

    @Serializable
    @SerialName("finished")
    data class FrontendDownloadFinished(val buildNumber: String, val installationPath: String) : InternalFrontendDownloadEvent

    @Serializable
    @SerialName("error")
    data class FrontendDownloadError(val buildNumber: String, val error: FrontendDownloadErrorType) : InternalFrontendDownloadEvent
}
