/*
 * Extracts a downloaded archive into a directory that must not exist yet. The extractor is chosen
 * by file extension: untar for .gz, unzip for .zip and .sit. Both run inside reportingError, which
 * logs a failure, deletes the partial target and rethrows it as ArchiveExtractionException.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils

import com.jetbrains.app.archive.untar
import com.jetbrains.app.archive.unzip
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadException
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.LOG
import com.jetbrains.app.logger.error

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.extension

suspend fun decompressArchive(archiveFile: Path, targetDir: Path) {
  // Insisting on a fresh target lets a failed extraction delete targetDir without touching earlier
  // content.
  check(!Files.exists(targetDir)) { "$targetDir already exists, refusing to extract to it" }
  Files.createDirectories(targetDir.parent)

  // Only the last extension is seen, so "ide.tar.gz" gives "gz".
  val extension = archiveFile.extension
  when (extension.lowercase()) {
    "gz" -> {
      reportingError(archiveFile, targetDir) {
        // Only the tar branch creates targetDir itself before extracting.
        Files.createDirectories(targetDir)
        untar(archiveFile, targetDir)
      }
    }
    "zip", "sit" -> {
      reportingError(archiveFile, targetDir) {
        unzip(archiveFile, targetDir)
      }
    }
    else -> {
      throw FrontendDownloadException.UnsupportedArchiveFormatException("Unsupported archive extension: $extension", archiveFile)
    }
  }
}

@OptIn(ExperimentalPathApi::class)
private suspend fun reportingError(archiveFile: Path, targetDir: Path, action: suspend () -> Unit) {
  try {
    action()
  } catch (t: Throwable) {
    LOG.error("Failed to extract archive $archiveFile to $targetDir", t)
    // runCatching stops a cleanup failure from replacing the extraction error; it is attached as
    // suppressed instead.
    val cleanup = runCatching { targetDir.deleteRecursively() }
    throw FrontendDownloadException.ArchiveExtractionException("Failed to extract archive $archiveFile", archiveFile, t).apply {
      cleanup.exceptionOrNull()?.let { addSuppressed(it) }
    }
  }
}
