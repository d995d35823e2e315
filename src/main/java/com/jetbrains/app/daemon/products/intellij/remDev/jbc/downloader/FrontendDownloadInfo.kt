/*
 * Works out where to fetch a frontend build archive and where to keep it, from the build number,
 * the configured base URL, the CPU architecture and the OS. build() forms the URL first. It then
 * names the temporary archive and the cache target from one stem: the sanitized URL file name plus
 * a short URL hash.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader

import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils.sha256Hex
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils.withFragment
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils.withQuery
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import java.net.URI
import java.nio.file.Path

class FrontendDownloadInfo private constructor(
  val downloadUrl: URI,
  val archivePath: Path,
  val targetPath: Path,
) {
  companion object {
    /**
     * Matches every character that is not a letter, digit, dot, underscore or hyphen. For example,
     * "a b+c" sanitizes to "a_b_c".
     */
    private val prohibitedFileNameChars = Regex("[^._\\-a-zA-Z0-9]")

    private fun sanitizeFileName(fileName: String): String {
      return fileName.replace(prohibitedFileNameChars, "_")
    }

    fun build(
      buildNumber: String,
      cacheDirectory: Path,
      tempDirectory: Path,
      config: FrontendDownloaderConfiguration,
    ): FrontendDownloadInfo {
      val downloadUrl = buildDownloadUrl(buildNumber, config)
      // The fragment is dropped before hashing, so URLs that differ only in their fragment map to
      // the same archive and target paths.
      val urlWithoutFragment = downloadUrl.withFragment(null)
      val fileNameFromUrl = sanitizeFileName(urlWithoutFragment.withQuery(null).path.substringAfterLast('/'))
      // Hash of the URL (query included) keeps names distinct for URLs sharing the same file name
      val shaSuffix = urlWithoutFragment.toString()
        .toByteArray(Charsets.UTF_8)
        .sha256Hex()
        .take(10)

      // The stem is at most 100 name characters, a hyphen, and 10 hash characters. For example, on
      // Linux the name "X-1.2.tar.gz" with hash prefix h gives the archive "X-1.2.tar.gz-h.tar.gz"
      // and the target "X-1.2.tar.gz-h.ide.d".
      val fileName = "${fileNameFromUrl.take(100)}-$shaSuffix"
      val archivePath = tempDirectory.resolve("$fileName.${archiveExtension()}")

      val targetPath = cacheDirectory.resolve("$fileName.ide.d")

      return FrontendDownloadInfo(
        downloadUrl = downloadUrl,
        archivePath = archivePath,
        targetPath = targetPath,
      )
    }

    private fun buildDownloadUrl(buildNumber: String, config: FrontendDownloaderConfiguration): URI {
      // On arm64, "-aarch64" is appended to the build number, so "1.2" becomes "1.2-aarch64".
      val buildSuffix = if (CpuArch.isArm64) {
        "$buildNumber-aarch64"
      }
      else buildNumber

      val fileName = "JetBrainsClient-$buildSuffix.${archiveExtension()}"
      // Trailing slashes are trimmed from the base URL, so exactly one slash separates it from the
      // file name.
      return URI("${config.downloadUrl.trimEnd('/')}/$fileName")
    }

    private fun archiveExtension(): String {
      // The URL file name and the local archive path both use this extension.
      return when (Os.current) {
        Os.Windows -> "jbr.win.zip"
        Os.Mac -> "sit"
        Os.Linux -> "tar.gz"
      }
    }
  }
}
