package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.manifest

import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadException
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.LOG
import com.jetbrains.app.logger.error
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.writeText

/**
 * Generates manifest files for the frontend directory
 */
class ManifestGenerator(private val config: ManifestGeneratorConfiguration) {
    companion object {
        const val MANIFEST_FILE_NAME = ".manifest.txt"
    }

    /**
     * Generates and writes a manifest for the frontend directory
     * @param targetDir The directory to generate a manifest for
     * @throws FrontendDownloadException.ManifestGenerationException If in case of any issues during generating or writing of the manifest
     */
    fun generateAndWriteManifestToDisk(targetDir: Path) {
        val manifestContent = generateManifest(targetDir)

        try {
            val manifestFile = targetDir.resolve(MANIFEST_FILE_NAME)
            manifestFile.writeText(manifestContent)
        } catch (e: Exception) {
            LOG.error("Failed to write manifest to $targetDir/$MANIFEST_FILE_NAME", e)
            throw FrontendDownloadException.ManifestGenerationException(
                "Failed to write manifest to $targetDir",
                targetDir, e
            )
        }
    }

    /**
     * Generates a manifest for the frontend directory
     * @param targetDir The directory to generate a manifest for
     * @return The content of the manifest
     * @throws FrontendDownloadException.ManifestGenerationException If in case of any issues during generating of the manifest
     */
    fun generateManifest(targetDir: Path): String {
        require(targetDir.isDirectory()) { "$targetDir is not a directory" }

        try {
            val fileVisitor = ManifestFileVisitor(targetDir, config.modifiedDateInManifestIncluded)
            Files.walkFileTree(targetDir, fileVisitor)

            return fileVisitor.manifestContent()
        } catch (e: Exception) {
            LOG.error("Failed to generate manifest for $targetDir", e)
            throw FrontendDownloadException.ManifestGenerationException(
                "Failed to generate manifest for $targetDir",
                targetDir, e
            )
        }
    }
}
