package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.FrontendInstallation
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest.ManifestGenerator
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.signature.SignatureVerifier
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils.decompressArchive
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils.downloadToFile
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteIfExists
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

val LOG = Logger.tag("FrontendDownloader")

/**
 * This service downloads and extracts the frontend archive for a given build number once,
 * even if multiple clients request it concurrently.
 *
 * It provides deduplication of downloads and extractions using a lock mechanism to avoid possible
 * duplicate downloads of the same build.
 */
class FrontendDownloader(
    private val config: FrontendDownloaderConfiguration,
    private val httpClientProvider: HttpClientProvider,
    private val signatureVerifier: SignatureVerifier,
    internal val manifestGenerator: ManifestGenerator,
) {
    internal val lockRegistry = FrontendDownloadLockRegistry()

    /**
     * Downloads and installs the frontend archive for the given `buildNumber` if it is not already
     * installed.
     *
     * This function is safe to call concurrently and will ensure the frontend is downloaded exactly once.
     * It returns a [Flow] of [FrontendDownloadEvent]s that represent the download progress.
     * The flow will either end with a [FrontendDownloadEvent.Success] with the
     * [FrontendInstallation] (its installation path),
     * or fail with the error.
     *
     * Important for callers: the flow is not flowOn(IO). The collector's dispatcher is used,
     * so you must handle this yourself.
     */
    fun download(buildNumber: String): Flow<FrontendDownloadEvent> =
        channelFlow(DownloadAndInstallFrontend(buildNumber, this))

    internal suspend fun ProducerScope<FrontendDownloadEvent>.finish(installation: FrontendInstallation) {
        send(FrontendDownloadEvent.Success(installation))
    }

    internal suspend fun ProducerScope<FrontendDownloadEvent>.reportProgress(
        step: FrontendDownloadStep,
        progress: Double? = null,
    ) {
        send(FrontendDownloadEvent.Progress(step, progress))
    }

    internal fun prepareDownloadInfo(buildNumber: String): FrontendDownloadInfo =
        FrontendDownloadInfo.build(buildNumber, config.cacheDirectory, config.tempDirectory, config).also {
            info(LOG, "Generated frontend download info: $it")
        }

    internal suspend fun ProducerScope<FrontendDownloadEvent>.downloadFrontendArchive(downloadInfo: FrontendDownloadInfo) {
        info(LOG, "Downloading frontend archive from: ${downloadInfo.downloadUrl}")
        httpClientProvider.downloadToFile(downloadInfo.downloadUrl, downloadInfo.archivePath) { downloaded: Long, total: Long? ->
            reportProgress(FrontendDownloadStep.DOWNLOADING_ARCHIVE, toProgress(downloaded, total))
        }
    }

    internal suspend fun verifyArchiveSignature(downloadInfo: FrontendDownloadInfo) {
        info(LOG, "Verifying signature for frontend archive: ${downloadInfo.archivePath}")
        signatureVerifier.verifySignature(downloadInfo.downloadUrl, downloadInfo.archivePath)
    }

    internal suspend fun extractArchive(downloadInfo: FrontendDownloadInfo) {
        info(LOG, "Extracting frontend archive to: ${downloadInfo.targetPath}")
        decompressArchive(downloadInfo.archivePath, downloadInfo.targetPath)

        info(LOG, "Creating manifest for extracted files")
        manifestGenerator.generateAndWriteManifestToDisk(downloadInfo.targetPath)
    }


    @OptIn(ExperimentalPathApi::class)
    internal fun cleanUpOldInstallation(downloadInfo: FrontendDownloadInfo) {
        info(LOG, "Cleaning up existing files before downloading")
        try {
            downloadInfo.archivePath.deleteIfExists()
        } catch (e: Exception) {
            error(LOG, "Failed to delete ${downloadInfo.archivePath}", e)
            throw FrontendDownloadException.FileModificationException(
                message = "Failed to delete old archive ${downloadInfo.archivePath}",
                path = downloadInfo.archivePath,
                cause = e
            )
        }

        try {
            if (downloadInfo.targetPath.exists()) downloadInfo.targetPath.deleteRecursively()
        } catch (e: Exception) {
            error(LOG, "Failed to delete ${downloadInfo.targetPath}", e)
            throw FrontendDownloadException.FileModificationException(
                message = "Failed to delete old installation ${downloadInfo.targetPath}",
                path = downloadInfo.targetPath,
                cause = e
            )
        }
        info(LOG, "The old installation files are cleaned")
    }

    internal fun cleanUpArchive(downloadInfo: FrontendDownloadInfo) {
        try {
            downloadInfo.archivePath.deleteIfExists()
        } catch (e: Exception) {
            warn(LOG, "Failed to delete ${downloadInfo.archivePath}", e)
        }
    }

    @OptIn(ExperimentalPathApi::class)
    internal fun cleanUpTarget(downloadInfo: FrontendDownloadInfo) {
        try {
            if (downloadInfo.targetPath.exists()) downloadInfo.targetPath.deleteRecursively()
        } catch (e: Exception) {
            warn(LOG, "Failed to delete ${downloadInfo.targetPath}", e)
        }
    }

    /**
     * Converts the downloaded byte count into a fraction of [totalBytes] in 0.0..1.0,
     * or null when the total size is unknown.
     */
    private fun toProgress(downloadedBytes: Long, totalBytes: Long?): Double? = when {
        totalBytes == null -> null
        totalBytes == 0L -> 1.0
        else -> (downloadedBytes.toDouble() / totalBytes).coerceIn(0.0, 1.0)
    }
}
