/*
 * Failures a frontend download can raise, as a sealed hierarchy, so a `when` over
 * FrontendDownloadException can cover every subtype. URL failures keep the url and build their
 * message from it. Archive and file failures keep the path involved and take a message from the
 * caller.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import java.nio.file.Path

sealed class FrontendDownloadException(
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause) {
  class NetworkException(
    val url: String,
    cause: Throwable,
  ) : FrontendDownloadException("Failed to download $url", cause)

  /**
   * Here the cause is optional, unlike NetworkException, which must be given one.
   */
  class TimeoutException(
    val url: String,
    cause: Throwable? = null,
  ) : FrontendDownloadException("Timed out while downloading $url", cause)

  /**
   * The message carries the status code. For example, url u with status 503 gives "Failed to
   * download u (HTTP 503)".
   */
  class UnexpectedHttpStatusException(
    val url: String,
    val statusCode: Int,
  ) : FrontendDownloadException("Failed to download $url (HTTP $statusCode)")

  /**
   * Kept apart from UnexpectedHttpStatusException so that a missing artifact can be handled
   * separately from other statuses.
   */
  class NotFoundException(
    val url: String,
  ) : FrontendDownloadException("Required artifact was not found: $url")

  class ArchiveVerificationException(
    message: String,
    val archivePath: Path,
    cause: Throwable,
  ) : FrontendDownloadException(message, cause)

  class UnsupportedArchiveFormatException(
    message: String,
    val archivePath: Path,
  ) : FrontendDownloadException(message)

  class ArchiveExtractionException(
    message: String,
    val archivePath: Path,
    cause: Throwable,
  ) : FrontendDownloadException(message, cause)

  class ManifestGenerationException(
    message: String,
    val path: Path,
    cause: Throwable? = null,
  ) : FrontendDownloadException(message, cause)

  class FileModificationException(
    message: String,
    val path: Path,
    cause: Throwable,
  ) : FrontendDownloadException(message, cause)
}
