package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

/**
 * Steps of downloading the frontend archive.
 */
enum class FrontendDownloadStep {
  CHECKING_EXISTING_INSTALLATION,
  DOWNLOADING_ARCHIVE,
  VERIFYING_ARCHIVE,
  EXTRACTING_ARCHIVE,
}
