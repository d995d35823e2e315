// [I] issue 10 joins this file back into the build (it needs parts that issue brings).
/*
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

private const val FRONTEND_DOWNLOAD_BASE_URL = "https://cache-redirector.jetbrains.com/download.jetbrains.com/idea/code-with-me"
private const val FRONTEND_DOWNLOAD_PGP_KEYS_URL = "https://cache-redirector.jetbrains.com/download.jetbrains.com/KEYS"

fun frontendDownloader(httpClientProvider: HttpClientProvider): FrontendDownloader {
    val frontendCacheDirectory = DaemonPaths.cacheDirectory
        .resolve("remDev")
        .resolve("frontend-download")
    val tempDirectory = DaemonPaths.cacheDirectory
        .resolve("remDev")
        .resolve("tmp")

    Files.createDirectories(frontendCacheDirectory)
    Files.createDirectories(tempDirectory)

    val downloaderConfig = FrontendDownloaderConfiguration(
        baseUrl = FRONTEND_DOWNLOAD_BASE_URL,
        frontendCacheDirPath = frontendCacheDirectory,
        frontendTempDirPath = tempDirectory
    )

    val signatureVerifierConfig = SignatureVerifierConfiguration(
        publicKeyFileUri = URI(FRONTEND_DOWNLOAD_PGP_KEYS_URL),
        tempDir = tempDirectory
    )

    val manifestGeneratorConfig = ManifestGeneratorConfiguration(
        sha256SumsExist = true
    )

    return FrontendDownloader(
        configuration = downloaderConfig,
        httpClientProvider = httpClientProvider,
        signatureVerifier = SignatureVerifier(
            configuration = signatureVerifierConfig,
            httpClientProvider = httpClientProvider
        ),
        manifestGenerator = ManifestGenerator(
            configuration = manifestGeneratorConfig
        )
    )
}
*/
