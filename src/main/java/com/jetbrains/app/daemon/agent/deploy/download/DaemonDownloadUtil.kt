/*
 * Downloads a file to a target path only when the file there does not already match the expected
 * SHA-256, then checks the downloaded file against that hash. Hex digests are compared ignoring
 * case, and a missing, unreadable or failing file counts as a mismatch.
 */
package com.jetbrains.app.daemon.agent.deploy.download

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.text.toHexString

object DaemonDownloadUtil {

  suspend fun downloadFile(url: String, sha256: String, targetFile: Path) {
    if (checkSha256(targetFile, sha256)) {
      Logger.info("File '$targetFile' was already downloaded from '$url', sha256 '$sha256'")
      return
    }
    // getOrThrow rethrows any download failure, so the second check below runs only after a
    // successful download.
    DaemonFileDownloader.downloadFile(url, targetFile).getOrThrow()

    // A mismatch raises IllegalStateException through error().
    if (!checkSha256(targetFile, sha256)) {
      error("File '$targetFile' was downloaded from '$url', but has an incorrect sha256 checksum")
    }
  }

  private fun checkSha256(file: Path, sha256: String): Boolean {
    return runCatching {
      Files.isReadable(file) && getSha256(file).equals(sha256, ignoreCase = true)
    }.getOrElse { t ->
      Logger.warn("Error checking sha256 of $file: ${t.message}", t)
      false
    }
  }

  private fun getSha256(file: Path): String {
    val md: MessageDigest = MessageDigest.getInstance("SHA-256")
    // Reads the whole file into memory before hashing.
    val digest: ByteArray = md.digest(Files.readAllBytes(file))

    return digest.toHexString()
  }
}
