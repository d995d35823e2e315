/*
 * Handles a Ktor response for a download. A non-success status has its body read as text and
 * logged, and is then thrown as the mapped download exception. Otherwise the body channel is
 * copied into the target file in chunks of up to 8192 bytes. Progress is reported once at zero and
 * again after each written chunk.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils

import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.LOG
import com.jetbrains.app.logger.error

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable

import java.nio.file.Path

import kotlin.io.path.outputStream

// Writes the response body to targetFile, reporting progress after each written chunk
internal class WriteResponseBodyToFile(
  private val url: String,
  private val onProgress: suspend (downloaded: Long, total: Long?) -> Unit,
  private val targetFile: Path
) : suspend (HttpResponse) -> Unit {
  override suspend fun invoke(response: HttpResponse) {
    if (!response.status.isSuccess()) {
      val responseBody = response.bodyAsText()
      LOG.error("Failed to download file from $url (HTTP ${response.status.value})\n$responseBody")
      throw response.status.toDownloadException(url)
    }

    // Null when Content-Length is absent or not a number; the progress callback then gets no
    // total.
    val total: Long? = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
    var downloadedBytes = 0L
    onProgress(downloadedBytes, total)
    // outputStream creates the file or truncates an existing one before writing.
    targetFile.outputStream().use { output ->
      val buffer = ByteArray(8192)
      val channel = response.bodyAsChannel()
      while (true) {
        val bytesRead = channel.readAvailable(buffer, 0, buffer.size)
        // -1 means the channel is closed and the body is complete.
        if (bytesRead == -1) break
        // Zero-byte reads write nothing and report no progress.
        if (bytesRead > 0) {
          output.write(buffer, 0, bytesRead)
          downloadedBytes += bytesRead
          onProgress(downloadedBytes, total)
        }
      }
    }
  }
}
