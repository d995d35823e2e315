/*
 * Delivers a requested file to a remote host over SSH. An "inline" URL names a target os and arch,
 * and the matching local agent distribution is uploaded straight from disk. Any other URL must be
 * a key in the allowed-URL map; its value is the checksum passed to the download step, which
 * stores the file in a local cache before upload. After either upload, an end marker is written to
 * the remote command's input to signal that the transfer is complete.
 */
package com.jetbrains.app.daemon.agent.deploy.daemon

import com.jetbrains.app.daemon.agent.deploy.AgentDeploymentDownloadRequestHandler
import com.jetbrains.app.daemon.agent.deploy.DaemonAgentDistributionProvider
import com.jetbrains.app.daemon.agent.deploy.DaemonDistributionInfo
import com.jetbrains.app.daemon.agent.deploy.download.DaemonDownloadUtil
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil
import com.jetbrains.app.daemon.ssh.deploy.uploadFile
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import kotlinx.coroutines.flow.MutableStateFlow
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant

class DaemonAgentDeploymentDownloadRequestHandler(
  private val agentDistributionProvider: DaemonAgentDistributionProvider,
  private val possibleUrlsToDownload: Map<String, String>,
  private val logger: Logger,
) : AgentDeploymentDownloadRequestHandler {
  /**
   * Lazy, so the cache directory is only created the first time a non-inline request needs it.
   */
  private val downloadDirectory: Path by lazy {
    DaemonPaths.cacheDirectory.resolve("download").also { Files.createDirectories(it) }
  }

  override suspend fun handleDownloadRequest(
    url: String,
    remotePath: String,
    sshConnection: SshConnection,
    command: SshProcess,
    isWindowsHost: Boolean,
  ) {
    val start = Instant.now()
    // Upload progress is pushed into this flow, which belongs to this request alone and is not
    // read anywhere in this method.
    val progressReceiver = MutableStateFlow(0f)
    // The end marker must use the remote host's own line ending.
    val newLine = SharedDeployUtil.getHostNewLine(isWindowsHost)
    logger.info("Received request to upload file '$url' to '$remotePath'")
    val uri = URI(url)
    val localFile = if (uri.scheme == "inline") {
      // Inline URIs carry the target os and arch as query parameters;
      // the matching local agent snapshot is uploaded as is.
      val requestedUriQueryParams = parseInlineUriQueryParams(uri.rawQuery)
      // Unknown values map to null and fail the same way as a missing parameter.
      val requestedOs = requestedUriQueryParams["os"]?.let(::osFromUrlKey)
                        ?: error("inline:// URL is missing 'os' query parameter: $url")
      val requestedArch = requestedUriQueryParams["arch"]?.let(::archFromUrlKey)
                          ?: error("inline:// URL is missing 'arch' query parameter: $url")

      val localAgent = agentDistributionProvider.getAgentDistribution(requestedOs, requestedArch, false)
                       ?: error("Requested inline download of Toolbox Agent for $requestedOs/$requestedArch, but no local snapshot found")
      val uri = localAgent.uri
      // Paths.get only accepts a URI that names a local file, so any other scheme is rejected
      // first.
      if (uri.scheme != "file") {
        error("Requested inline download of Toolbox Agent, but no local snapshot found")
      }

      Paths.get(uri).also {
        uploadFile(it, remotePath, progressReceiver, sshConnection, isWindowsHost, logger)
      }
    }
    else {
      // The map works as an allow-list: its value is the expected checksum.
      val shasum = possibleUrlsToDownload[url] ?: error("Requested unknown URL: $url")
      // For example, checksum "abcdef0123456789" and URL ".../agent.zip" give
      // "abcdef0123-agent.zip". The checksum must have at least 10 characters, or substring
      // throws.
      val targetFileName = "${shasum.substring(0, 10)}-${url.substringAfterLast('/')}"
      val targetFile = downloadDirectory.resolve(targetFileName)

      DaemonDownloadUtil.downloadFile(url, shasum, targetFile)
      uploadFile(targetFile, remotePath, progressReceiver, sshConnection, isWindowsHost, logger)

      targetFile
    }

    logger.info("Uploaded '$localFile' to $remotePath in ${Duration.between(start, Instant.now())}")
    // The marker ends with two newlines, which leaves a blank line after it.
    val msg = "~END DOWNLOAD FILE $url$newLine$newLine"
    command.consumeInput(msg.toByteArray())
  }

  /**
   * For example, "os=linux&arch=x86_64" gives {os=linux, arch=x86_64}. Values are not
   * percent-decoded, pairs with no '=' or an empty key are dropped, and for a duplicate key the
   * last value wins.
   */
  private fun parseInlineUriQueryParams(rawQuery: String?): Map<String, String> {
    if (rawQuery.isNullOrEmpty()) return emptyMap()
    return rawQuery.split('&')
      .mapNotNull { pair ->
        val eq = pair.indexOf('=')
        if (eq <= 0) null else pair.substring(0, eq) to pair.substring(eq + 1)
      }
      .toMap()
  }

  private fun osFromUrlKey(value: String): Os? = when (value) {
    "windows" -> Os.Windows
    "macos" -> Os.Mac
    "linux" -> Os.Linux
    else -> null
  }

  private fun archFromUrlKey(value: String): CpuArch? = when (value) {
    "x86_64" -> CpuArch.X86_64
    "aarch64" -> CpuArch.ARM64
    else -> null
  }
}
