/*
 * Fetches a URL with GET and returns a Result holding either the body as text or, for files,
 * nothing once the bytes are written to a path. Both public calls go through one private helper,
 * which runs the blocking call on the IO dispatcher, closes the response, and turns HTTP status
 * codes into failures.
 */
package com.jetbrains.app.daemon.agent.deploy.download

import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

import kotlin.io.use

/**
 * Downloads text and files over HTTP with fixed connect and request timeouts; a file's download as a
 * whole has no time limit, only each read does.
 */
object DaemonFileDownloader {
    private val CONNECT_TIMEOUT = Duration.ofSeconds(10)
    private val REQUEST_TIMEOUT = Duration.ofSeconds(30)

    internal val httpClient = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(CONNECT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
        .callTimeout(REQUEST_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
        .readTimeout(REQUEST_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
        .writeTimeout(REQUEST_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)
        .build()

    /**
     * Built from the shared client, so it keeps the connect, read and write timeouts; a call
     * timeout of 0 removes the overall limit.
     */
    private val fileHttpClient = httpClient.newBuilder().callTimeout(0, TimeUnit.MILLISECONDS).build()

    suspend fun downloadString(url: String, notFound: () -> Throwable): Result<String> =
        download(url, notFound) { it.string() }

    suspend fun downloadFile(url: String, targetFile: Path): Result<Unit> =
        download(url, notFound = { Exception("File not found: $url") }, fileHttpClient) { it.bytes() }
            .map { Files.write(targetFile, it) }

    // A 404 is reported through notFound; any other exception becomes a failed result.
    private suspend fun <T> download(
        url: String,
        notFound: () -> Throwable,
        client: OkHttpClient = httpClient,
        read: (ResponseBody) -> T,
    ): Result<T> {
        return try {
            val request = Request.Builder().url(url).get().build()
            // execute() blocks the thread, so it runs on Dispatchers.IO rather than the caller's
            // dispatcher.
            val response = withContext(Dispatchers.IO) {
                client.newCall(request).execute()
            }
            // use closes the response on every branch, including when read throws.
            response.use {
                when {
                    it.code == 404 -> Result.failure(notFound())
                    // isSuccessful covers 200–299, so a 500 gives "Request failed: HTTP 500 …".
                    !it.isSuccessful -> Result.failure(Exception("Request failed: HTTP ${it.code} ${it.message}"))
                    else -> {
                        // read consumes the body stream here, before use closes it; a null body
                        // becomes a failure.
                        val body = it.body?.let(read)
                        if (body == null) Result.failure(Exception("Request succeeded but response body is empty"))
                        else Result.success(body)
                    }
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
