package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import java.nio.file.Path

/**
 * Configuration for [FrontendDownloader].
 *
 * @property downloadUrl URL from which frontend will be downloaded.
 * @property cacheDirectory Directory where downloaded frontends are cached.
 * @property tempDirectory Directory for temporary files during download and extraction.
 */
data class FrontendDownloaderConfiguration(
    val downloadUrl: String,
    val cacheDirectory: Path,
    val tempDirectory: Path,
)
