/*
 * Builds a FrontendDownloader wired with a signature verifier and a manifest generator, using a
 * download host taken from an environment variable or a default. The cache and temp directories
 * under the daemon cache directory are created first. The same temp directory and HTTP client
 * provider are then handed to both the downloader and the verifier.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloader
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloaderConfiguration
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest.ManifestGenerator
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest.ManifestGeneratorConfiguration
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.signature.SignatureVerifier
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.signature.SignatureVerifierConfiguration
import com.jetbrains.app.daemon.shared.DaemonPaths

import java.net.URI
import java.nio.file.Files

// The download host can be overridden through an environment variable
private val FRONTEND_DOWNLOAD_HOST = System.getenv("JETBRAINS_DAEMON_FRONTEND_DOWNLOAD_HOST")
    ?: "https://cache-redirector.jetbrains.com/download.jetbrains.com"
/**
 * With the default host this appends /idea/code-with-me to the redirector path; the host is joined
 * verbatim, so an override ending in a slash yields a double slash.
 */
private val FRONTEND_DOWNLOAD_BASE_URL = "$FRONTEND_DOWNLOAD_HOST/idea/code-with-me"
private val FRONTEND_DOWNLOAD_PGP_KEYS_URL = "$FRONTEND_DOWNLOAD_HOST/KEYS"

fun frontendDownloader(httpClientProvider: HttpClientProvider): FrontendDownloader {
    val frontendCacheDirectory = DaemonPaths.cacheDirectory
        .resolve("remDev")
        .resolve("frontend-download")
    val tempDirectory = DaemonPaths.cacheDirectory
        .resolve("remDev")
        .resolve("tmp")

    // createDirectories also creates missing parents and does not fail if the directory already
    // exists, so repeated calls are harmless.
    Files.createDirectories(frontendCacheDirectory)
    Files.createDirectories(tempDirectory)

    val downloaderConfig = FrontendDownloaderConfiguration(
        downloadUrl = FRONTEND_DOWNLOAD_BASE_URL,
        cacheDirectory = frontendCacheDirectory,
        tempDirectory = tempDirectory
    )

    val signatureVerifierConfig = SignatureVerifierConfiguration(
        downloadPgpPublicKeyUrl = URI(FRONTEND_DOWNLOAD_PGP_KEYS_URL),
        tempDirectory = tempDirectory
    )

    val manifestGeneratorConfig = ManifestGeneratorConfiguration(
        modifiedDateInManifestIncluded = true
    )

    return FrontendDownloader(
        config = downloaderConfig,
        httpClientProvider = httpClientProvider,
        signatureVerifier = SignatureVerifier(
            config = signatureVerifierConfig,
            httpClientProvider = httpClientProvider
        ),
        manifestGenerator = ManifestGenerator(
            config = manifestGeneratorConfig
        )
    )
}
