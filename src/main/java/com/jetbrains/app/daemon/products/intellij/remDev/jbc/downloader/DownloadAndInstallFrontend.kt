/*
 * Runs as the channelFlow body for one build number. It sends progress steps, then holds the
 * per-build lock while it checks the installation against its manifest. When the installation is
 * current it finishes at once. Otherwise it deletes the old files, downloads, verifies the
 * signature and extracts, then sends Success. A failure deletes the partial target and rethrows.
 * The archive is deleted on every exit from the locked block.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import com.jetbrains.app.daemon.products.intellij.remDev.jbc.FrontendInstallation
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils.isUpToDate
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.ProducerScope

/**
 * Step-by-step flow for downloading frontend.
 */
internal class DownloadAndInstallFrontend(
    private val buildNumber: String,
    private val downloader: FrontendDownloader,
) : suspend (ProducerScope<FrontendDownloadEvent>) -> Unit {

    override suspend fun invoke(scope: ProducerScope<FrontendDownloadEvent>) {
        with(downloader) {
            LOG.info("Downloading frontend for build number: $buildNumber")
            scope.reportProgress(FrontendDownloadStep.CHECKING_EXISTING_INSTALLATION)

            // The paths and URL are derived before taking the lock.
            val downloadInfo = prepareDownloadInfo(buildNumber)
            // Concurrent requests for the same build run this block one at a time. A second caller
            // then usually finds the first one's installation up to date and finishes without
            // downloading.
            lockRegistry.withLock(buildNumber) {
                try {
                    val installation = FrontendInstallation(downloadInfo.targetPath)

                    if (downloadInfo.targetPath.isUpToDate(manifestGenerator)) {
                        LOG.info("Frontend is already installed and up to date, skipping download")
                        scope.finish(installation)
                        // Leaves only the locked block; the finally still deletes any leftover
                        // archive.
                        return@withLock
                    }

                    LOG.info("Cleaning up existing files before downloading")
                    // Removes a stale archive and a stale or partial target, so that new files
                    // never mix with old ones.
                    cleanUpOldInstallation(downloadInfo)

                    scope.reportProgress(FrontendDownloadStep.DOWNLOADING_ARCHIVE)
                    scope.downloadFrontendArchive(downloadInfo)

                    scope.reportProgress(FrontendDownloadStep.VERIFYING_ARCHIVE)
                    verifyArchiveSignature(downloadInfo)

                    scope.reportProgress(FrontendDownloadStep.EXTRACTING_ARCHIVE)
                    extractArchive(downloadInfo)

                    LOG.info(
                        "Frontend downloaded successfully for build number: $buildNumber, " +
                            "installation path: ${downloadInfo.targetPath}"
                    )
                    scope.finish(installation)
                } catch (t: Throwable) {
                    // When the coroutine has been cancelled, this throws a CancellationException
                    // in place of the caught error. Logging and target cleanup are then skipped,
                    // while the finally still runs.
                    currentCoroutineContext().ensureActive()
                    // Only errors that are not FrontendDownloadException are logged here as
                    // unexpected.
                    if (t !is FrontendDownloadException) {
                        LOG.error("Unexpected error during frontend download: ${t.message}", t)
                    }
                    // Deletes a half-extracted target, so a later check cannot mistake it for an
                    // installation.
                    cleanUpTarget(downloadInfo)
                    throw t
                } finally {
                    // Runs after success, failure and cancellation alike; the archive is only
                    // needed during extraction.
                    cleanUpArchive(downloadInfo)
                }
            }
        }
    }
}
