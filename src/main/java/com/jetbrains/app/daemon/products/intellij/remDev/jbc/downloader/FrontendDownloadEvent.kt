/*
 * Download events: a Progress for a step with an optional progress value, or a Success carrying
 * the installation.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import com.jetbrains.app.daemon.products.intellij.remDev.jbc.FrontendInstallation

sealed interface FrontendDownloadEvent {
  data class Progress(
    val step: FrontendDownloadStep,
    val progress: Double? = null,
  ) : FrontendDownloadEvent

  data class Success(val installation: FrontendInstallation) : FrontendDownloadEvent
}
