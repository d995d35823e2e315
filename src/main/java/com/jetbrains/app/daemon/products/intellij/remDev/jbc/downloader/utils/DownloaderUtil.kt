/*
 * Downloads a URL into a file over Ktor, with retries and timeouts, and reports progress through a
 * callback. The public overloads derive a client from the provider's client with retry and timeout
 * plugins, close it when the download ends, and hand the GET response to WriteResponseBodyToFile.
 * Any failure deletes the partial file, logs the error and rethrows it. Timeout and IO errors are
 * first mapped to FrontendDownloadException subtypes.
 */
package com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.utils

import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.FrontendDownloadException
import com.jetbrains.app.daemon.products.intellij.remDev.jbc.downloader.LOG
import com.jetbrains.app.logger.error
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.use
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun HttpClientProvider.downloadToFile(
  url: URI,
  targetFile: Path,
) {
  // Delegates with a progress callback that does nothing.
  return downloadToFile(url, targetFile) { _, _ -> }
}

suspend fun HttpClientProvider.downloadToFile(
  url: URI,
  targetFile: Path,
  onProgress: suspend (downloadedBytes: Long, totalBytes: Long?) -> Unit,
) {
  // use closes the derived client whether the download succeeds or throws.
  getJbcDownloader(httpClient()).use { client ->
    client.downloadToFile(url.toString(), targetFile, onProgress)
  }
}

private fun getJbcDownloader(httpClient: HttpClient): HttpClient {
  return httpClient.config {
    installDownloadRetries()
  }
}

internal suspend fun HttpClient.downloadToFile(
  url: String,
  targetFile: Path,
  onProgress: suspend (downloadedBytes: Long, totalBytes: Long?) -> Unit,
): Unit = withContext(Dispatchers.IO) {
  try {
    // Creates any missing parent directories before writing.
    Files.createDirectories(targetFile.parent)
    prepareGet(url).execute(WriteResponseBodyToFile(url, onProgress, targetFile))
  }
  catch (t: Throwable) {
    // runCatching keeps a failed delete from hiding the original error; the delete error is
    // attached as suppressed below.
    val cleanupCause = runCatching { Files.deleteIfExists(targetFile) }
    // If the coroutine was cancelled, this throws CancellationException, so cancellation is
    // neither logged nor mapped.
    currentCoroutineContext().ensureActive()
    LOG.error("Failed to download file from $url", t)
    throw t.toDownloadException(url).apply {
      cleanupCause.exceptionOrNull()?.let { addSuppressed(it) }
    }
  }
}

private const val DOWNLOAD_MAX_RETRIES = 5
private const val DOWNLOAD_MAX_RETRY_AFTER_SECONDS: Long = 30L

/**
 * Timeouts are matched before IOException because SocketTimeoutException is itself an IOException;
 * any other throwable is rethrown unchanged.
 */
private fun Throwable.toDownloadException(url: String): Throwable = when (this) {
  is HttpRequestTimeoutException,
  is ConnectTimeoutException,
  is SocketTimeoutException,
    -> FrontendDownloadException.TimeoutException(url, this)
  is IOException -> FrontendDownloadException.NetworkException(url, this)
  else -> this
}

/**
 * Only 404 gets its own type; for example, 503 becomes UnexpectedHttpStatusException carrying 503.
 */
internal fun HttpStatusCode.toDownloadException(url: String): FrontendDownloadException {
  return when (value) {
    404 -> FrontendDownloadException.NotFoundException(url)
    else -> FrontendDownloadException.UnexpectedHttpStatusException(url, value)
  }
}

private fun HttpClientConfig<*>.installDownloadRetries() {
  installOrReplace(HttpRequestRetry) {
    // Bad responses and exceptions, including timeouts, are each retried up to 5 times.
    retryIf(maxRetries = DOWNLOAD_MAX_RETRIES) { _, response -> response.isRetryableDownloadResponse() }
    retryOnException(maxRetries = DOWNLOAD_MAX_RETRIES, retryOnTimeout = true)
    // Exponential backoff starting at 0.5s, with up to 0.5s of random jitter.
    exponentialDelay(
      base = 1.5,
      baseDelayMs = 500.milliseconds.inWholeMilliseconds,
      randomizationMs = 500.milliseconds.inWholeMilliseconds,
    )
  }

  // Socket timeout resets on every byte read, so it's effectively an inter-packet stall timeout.
  installOrReplace(HttpTimeout) {
    connectTimeoutMillis = 10.seconds.inWholeMilliseconds
    socketTimeoutMillis = 30.seconds.inWholeMilliseconds
  }
}

private fun HttpResponse.isRetryableDownloadResponse(): Boolean {
  if (!status.isRetryableDownloadStatus()) return false
  // A missing or non-numeric Retry-After allows a retry; Retry-After: 60 exceeds the 30-second cap
  // and stops retrying.
  val retryAfterSeconds = headers[HttpHeaders.RetryAfter]?.toLongOrNull() ?: return true
  return retryAfterSeconds <= DOWNLOAD_MAX_RETRY_AFTER_SECONDS
}

private fun HttpStatusCode.isRetryableDownloadStatus(): Boolean {
  // && binds tighter than ||, so 429 and any non-2xx status outside 400-499 are retried: 503 yes,
  // 404 no.
  return this == HttpStatusCode.TooManyRequests || !isSuccess() && value !in 400..499
}
