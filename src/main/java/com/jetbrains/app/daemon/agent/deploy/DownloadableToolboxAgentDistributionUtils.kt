package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.agent.deploy.daemon.LOG
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.net.URI
import kotlin.math.pow
import kotlin.time.Duration.Companion.milliseconds

// The download host of the agent and its JRE can be overridden through an environment variable
internal val AGENT_DOWNLOAD_HOST = System.getenv("JETBRAINS_DAEMON_AGENT_DOWNLOAD_HOST")
    ?: "https://download.jetbrains.com"

internal object DownloadableToolboxAgentDistributionUtils {
  private const val AGENT_NOT_FOUND_CONTENT = "AGENT_NOT_FOUND"

  /**
   * Error when agent is not found on the download server.
   */
  internal class AgentNotFoundException : Throwable()

  private fun osNameForCli(os: Os) = when (os) {
    Os.Windows -> "win32"
    Os.Linux -> "linux"
    Os.Mac -> "mac"
  }

  private fun archNameForCli(arch: CpuArch) = when (arch) {
    CpuArch.X86_64 -> "x64"
    CpuArch.ARM64 -> "aarch64"
  }

  /**
   * Checks whether the Agent with the specified [build] exists for the specified [os]/[arch] pair.
   * If it does, returns a [DaemonDistributionInfo] that holds information about how to get it.
   * Otherwise, returns null.
   *
   * The [downloader] function allows customizing the HTTP client used for the operation.
   */
  suspend fun resolveDownloadableClient(
    build: String,
    os: Os,
    arch: CpuArch,
    jreIncluded: Boolean,
    downloader: suspend (String) -> Result<String>,
  ): DaemonDistributionInfo? {
    val jreSuffix = if (jreIncluded) "" else "-nojre"
    val filename = "tbcli-${osNameForCli(os)}-${archNameForCli(arch)}-${build}$jreSuffix.tar.gz"
    val sourceURL = AGENT_DOWNLOAD_ROOT.trimEnd('/') + "/" + filename
    val toolboxAgentSrc = URI(sourceURL)
    val shaEndpointURL = "$sourceURL.sha256"

    val checkAttempts = 3
    val checkInitialRetryDelay = 500.milliseconds

    // Simple retry implementation with exponential backoff.
    val shaContent: String? = run {
      repeat(checkAttempts) { attempt ->
        try {
          LOG.debug("Resolving Toolbox Agent information from URL $sourceURL")

          val content = downloader(shaEndpointURL).let { result ->
            if (result.isFailure) {
              when (val exception = result.exceptionOrNull()) {
                is AgentNotFoundException -> {
                  LOG.info("Toolbox Agent version $build was not found (404) on $sourceURL, will not try again")
                  AGENT_NOT_FOUND_CONTENT
                }
                else -> {
                  LOG.warn("Failed to retrieve Toolbox Agent version from $sourceURL: ${exception?.message}")
                  null
                }
              }
            } else {
              result.getOrThrow().trim()
            }
          }

          if (content != null) return@run content
        } catch (e: Exception) {
          currentCoroutineContext().ensureActive()
        }

        // Wait before retrying.
        delay(checkInitialRetryDelay * (2.0.pow(attempt)))
      }
      null
    }

    if (shaContent == null || shaContent == AGENT_NOT_FOUND_CONTENT) {
      // Toolbox Agent was not found on the server or could not be resolved.
      return null
    }
    return DaemonDistributionInfo(toolboxAgentSrc, shaContent).also {
      LOG.debug("Resolved agent distribution: $it")
    }
  }

  private val AGENT_DOWNLOAD_ROOT = "$AGENT_DOWNLOAD_HOST/toolbox/agent/"
}
