/*
 * Checks a downloaded archive against a SHA-256 checksum file and a detached PGP signature, both
 * fetched from the archive's own URL. verifySignature downloads a public key ring from the
 * configured URL into a temp file. It also downloads the .sha256 and .sha256.asc files and places
 * them next to the archive. It then passes these files and a built-in master key to
 * Sha256ChecksumSignatureVerifier. All three downloaded files are deleted afterwards whatever the
 * outcome, and verifier failures surface as ArchiveVerificationException.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.signature

import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadException
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.LOG
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils.downloadToFile
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils.withPath
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.infra.pgpVerifier.JetBrainsPgpConstants
import com.jetbrains.infra.pgpVerifier.PgpSignaturesVerifier
import com.jetbrains.infra.pgpVerifier.PgpSignaturesVerifierLogger
import com.jetbrains.infra.pgpVerifier.Sha256ChecksumSignatureVerifier
import java.io.ByteArrayInputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.deleteIfExists
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Verifies the checksum and PGP signature of downloaded JBC archives,
 * so that tampered or inauthentic archives are rejected.
 */
class SignatureVerifier internal constructor(
    private val config: SignatureVerifierConfiguration,
    private val httpClientProvider: HttpClientProvider,
) {
    companion object {
        private const val SHA256_SUFFIX = ".sha256"
        private const val SHA256_ASC_SUFFIX = ".sha256.asc"

        /**
         * Keeps the file in the same directory, so /x/a.zip becomes /x/a.zip.sha256.
         */
        private fun Path.addSuffix(suffix: String): Path =
            resolveSibling(fileName.toString() + suffix)

        private fun URI.addPathSuffix(suffix: String): URI =
            path
                ?.takeIf { it.isNotEmpty() }
                ?.let { currentPath ->
                    withPath(currentPath + suffix)
                } ?: error("Expected URI path to be present: $this")
    }

    suspend fun verifySignature(url: URI, archivePath: Path) {
        LOG.info("Verifying signature for $archivePath")
        // Download errors on the next three lines are not caught below, so they propagate
        // unwrapped, though the artifacts are still removed.
        withSignatureVerificationArtifacts(config.tempDirectory, archivePath) { artifacts ->
            httpClientProvider.downloadToFile(config.downloadPgpPublicKeyUrl, artifacts.pgpKeyRingFile)
            httpClientProvider.downloadToFile(url.addPathSuffix(SHA256_SUFFIX), artifacts.checksumPath)
            httpClientProvider.downloadToFile(url.addPathSuffix(SHA256_ASC_SUFFIX), artifacts.signaturePath)
            val pgpVerifier = PgpSignaturesVerifier(object : PgpSignaturesVerifierLogger {
                override fun info(message: String) {
                    LOG.info("Verifying $url PGP signature: $message")
                }
            })
            LOG.info("Running checksum signature verifier for $archivePath")
            try {
                // The expected file name is the last URL path segment, for example a.zip, and the
                // key ring is read fully into memory before verification.
                Sha256ChecksumSignatureVerifier(pgpVerifier)
                    .verifyChecksumAndSignature(
                        archivePath,
                        artifacts.signaturePath,
                        artifacts.checksumPath,
                        url.path.substringAfterLast('/'),
                        ByteArrayInputStream(Files.readAllBytes(artifacts.pgpKeyRingFile)),
                        JetBrainsPgpConstants.JETBRAINS_DOWNLOADS_PGP_MASTER_PUBLIC_KEY.byteInputStream(),
                    )
            } catch (e: Exception) {
                // Rethrows CancellationException if the coroutine was cancelled, so cancellation
                // is not logged or reported as a failed verification.
                currentCoroutineContext().ensureActive()
                LOG.error("Failed to verify signature for $archivePath", e)
                throw FrontendDownloadException.ArchiveVerificationException(
                    "Unable to verify signature for $archivePath",
                    archivePath,
                    e
                )
            }
        }
        LOG.info("Signature verified for $archivePath")
    }

    private suspend fun <T> withSignatureVerificationArtifacts(
        tempDirectory: Path,
        archivePath: Path,
        block: suspend (SignatureVerificationArtifacts) -> T,
    ): T {
        // The key-ring temp file is created before the try, so if creation fails there is nothing
        // to clean up.
        val artifacts = createArtifacts(tempDirectory, archivePath)
        try {
            return block(artifacts)
        } finally {
            // Runs on success, failure and cancellation, and also removes partially downloaded
            // files.
            artifacts.cleanUp()
        }
    }

    private fun createArtifacts(tempDirectory: Path, archivePath: Path) = SignatureVerificationArtifacts(
        pgpKeyRingFile = Files.createTempFile(tempDirectory, "KEYS", ""),
        checksumPath = archivePath.addSuffix(SHA256_SUFFIX),
        signaturePath = archivePath.addSuffix(SHA256_ASC_SUFFIX),
    )

    /**
     * Only the key ring lives in the temp directory; the checksum and signature are written beside
     * the archive.
     */
    private class SignatureVerificationArtifacts(
        val pgpKeyRingFile: Path,
        val checksumPath: Path,
        val signaturePath: Path,
    ) {
        private val allPaths: List<Path> = listOf(pgpKeyRingFile, checksumPath, signaturePath)

        fun cleanUp() {
            for (path in allPaths) {
                // Each deletion is isolated and only logged on failure, so cleanup never throws
                // and cannot hide the block's exception; missing files are ignored.
                runCatching {
                    path.deleteIfExists()
                }.onFailure { throwable ->
                    LOG.warn("Failed to delete signature verification artifact $path: ${throwable.message}")
                }
            }
        }
    }
}
