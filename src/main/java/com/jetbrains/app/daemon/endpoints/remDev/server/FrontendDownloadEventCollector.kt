/*
 * Adapts a frontend download event flow to the internal event channel. Each Progress event becomes
 * a progress event with the mapped step, and Success becomes a finished event with the
 * installation path; both are tagged with the constructor's build number.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.InternalFrontendDownloadEvent
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadEvent

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class FrontendDownloadEventCollector(
    private val buildNumber: String,
    private val outgoing: SendChannel<InternalFrontendDownloadEvent>,
) : FlowCollector<FrontendDownloadEvent> {
    override suspend fun emit(value: FrontendDownloadEvent) {
        when (value) {
            is FrontendDownloadEvent.Progress -> {
                with(value) {
                    // send suspends until the channel accepts the event, so a slow reader also
                    // slows collection of the download flow.
                    outgoing.send(InternalFrontendDownloadEvent.FrontendDownloadProgress(
                        buildNumber,
                        step.toFrontendDownloadProgressStep(),
                        progress,
                    ))
                }
            }
            is FrontendDownloadEvent.Success -> {
                with(value) {
                    outgoing.send(InternalFrontendDownloadEvent.FrontendDownloadFinished(
                        buildNumber,
                        installation.installationPath.toString(),
                    ))
                }
            }
        }
    }
}
