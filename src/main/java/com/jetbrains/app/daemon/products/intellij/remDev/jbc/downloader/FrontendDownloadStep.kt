package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

/**
 * 前端压缩包下载步骤。
 */
enum class FrontendDownloadStep {
  CHECKING_EXISTING_INSTALLATION,
  DOWNLOADING_ARCHIVE,
  VERIFYING_ARCHIVE,
  EXTRACTING_ARCHIVE,
}
