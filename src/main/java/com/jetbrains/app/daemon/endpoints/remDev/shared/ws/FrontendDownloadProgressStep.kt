/*
 * Names the step a client download is at; each of the four data objects carries no data and
 * serializes as its kebab-case name, so any progress figure travels beside it in the event.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface FrontendDownloadProgressStep {
    @Serializable
    @SerialName("checking-existing-installation")
    data object CheckingExistingInstallationStep : FrontendDownloadProgressStep

    @Serializable
    @SerialName("downloading-archive")
    data object DownloadingArchiveStep : FrontendDownloadProgressStep

    @Serializable
    @SerialName("verifying-archive")
    data object VerifyingArchiveStep : FrontendDownloadProgressStep

    @Serializable
    @SerialName("extracting-archive")
    data object ExtractingArchiveStep : FrontendDownloadProgressStep
}
