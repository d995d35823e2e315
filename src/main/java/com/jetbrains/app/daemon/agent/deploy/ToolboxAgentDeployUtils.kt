/*
 * Builds the inputs of the agent deploy script: a map of variables whose names carry an os/arch
 * suffix, and a map from each download URL the script may request to its SHA-256. The public
 * prepareVariablesToSet gathers agent distributions concurrently, then builds and JRE
 * distributions one pair at a time, and draws a random run script name. It hands everything to the
 * private overload, which only assembles the two maps.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.agent.deploy.daemon.LOG
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import kotlin.random.Random
import kotlin.text.toHexString
import kotlinx.coroutines.coroutineScope

// Platform keys used in the query of inline agent URLs
internal fun Os.urlKey() : String = when(this) {
  Os.Linux -> "linux"
  Os.Mac -> "macos"
  Os.Windows -> "windows"
}

internal fun CpuArch.urlKey() : String = when(this) {
  CpuArch.X86_64 -> "x86_64"
  CpuArch.ARM64 -> "aarch64"
}

internal object ToolboxAgentDeployUtils {
  /**
   * Holds a suffix for each of the six os/arch pairs that getAgentBuilds enumerates, so every pair
   * there finds a suffix here; getJreDistributions iterates this map directly.
   */
  val mappedOsArch = mapOf(
    (Os.Linux to CpuArch.X86_64) to "Linux_x86_64",
    (Os.Linux to CpuArch.ARM64) to "Linux_aarch64",
    (Os.Windows to CpuArch.X86_64) to "Windows_AMD64",
    (Os.Windows to CpuArch.ARM64) to "Windows_ARM64",
    (Os.Mac to CpuArch.X86_64) to "Darwin_x86_64",
    (Os.Mac to CpuArch.ARM64) to "Darwin_arm64"
  )

  suspend fun getAgentBuilds(
    agentDistributionProvider: DaemonAgentDistributionProvider,
  ): Pair<
    Map<Pair<Os, CpuArch>, DaemonDistributionInfo?>,
    Map<Pair<Os, CpuArch>, String?>,
  > {
    // Six pairs: both architectures for Linux, Windows and Mac, in that order.
    val osArchPairs = listOf(Os.Linux, Os.Windows, Os.Mac).flatMap { osType ->
      listOf(
        osType to CpuArch.X86_64,
        osType to CpuArch.ARM64,
      )
    }
    // Runs the fetcher as the coroutineScope block, so one failed fetch fails this call.
    val agentDistributions =
      coroutineScope(
          FetchAgentDistributions(
            osArchPairs,
            agentDistributionProvider,
          )
        )
        .toMap()
    val agentBuilds = osArchPairs.associate { (osType, arch) ->
      (osType to arch) to agentDistributionProvider.getAgentBuild(
        osType,
        arch,
      )
    }
    return agentDistributions to agentBuilds
  }

  suspend fun getJreDistributions(
    agentDistributionProvider: DaemonAgentDistributionProvider,
  ): Map<Pair<Os, CpuArch>, DaemonDistributionInfo> {
    val result = mutableMapOf<Pair<Os, CpuArch>, DaemonDistributionInfo>()
    // A pair without a JRE is logged and left out, so the result can hold fewer than six entries
    // and produces no jbr variables for that pair.
    mappedOsArch.forEach {
      val dist = agentDistributionProvider.getJreDistribution(
        it.key.first,
        it.key.second,
      )
      if (dist == null) {
        LOG.warn("Couldn't find JRE distribution for ${it.key.first}, ${it.key.second}.")
      } else {
        result[it.key] = dist
      }
    }
    return result
  }

  suspend fun prepareVariablesToSet(
    agentDistributionProvider: DaemonAgentDistributionProvider,
    forcefulDeploy: Boolean,
    tbcliLocationOverride: String?,
    isOfflineMode: Boolean = false,
    expectedFreeDiskSpaceMB: Int = 500,
  ): Pair<Map<String, String>, Map<String, String>> {
    val (agentDistributions, agentBuilds) = getAgentBuilds(agentDistributionProvider)
    val jreDistributions = getJreDistributions(agentDistributionProvider)
    // Ten random bytes give twenty hex characters, so the name is 24 characters long with the
    // extension and changes on every call.
    val runScriptName = Random.nextBytes(10).toHexString() + ".bat"
    return prepareVariablesToSet(
      forcefulDeploy,
      tbcliLocationOverride,
      agentDistributions,
      agentBuilds,
      runScriptName,
      isOfflineMode,
      expectedFreeDiskSpaceMB,
      jreDistributions,
    )
  }

  private fun prepareVariablesToSet(
    forcefulDeploy: Boolean,
    tbcliLocationOverride: String?,
    agentDistributions: Map<Pair<Os, CpuArch>, DaemonDistributionInfo?>,
    agentBuilds: Map<Pair<Os, CpuArch>, String?>,
    runScriptName: String,
    offlineMode: Boolean,
    expectedFreeDiskSpaceMB: Int,
    jbrToDownload: Map<Pair<Os, CpuArch>, DaemonDistributionInfo>,
  ): Pair<Map<String, String>, Map<String, String>> {
    val variablesToSet = mutableMapOf<String, String>()
    val possibleUrlsToDownload = mutableMapOf<String, String>()
    variablesToSet += "forceful_deploy" to forcefulDeploy.toString()
    variablesToSet += "offline_mode" to offlineMode.toString()
    agentDistributions.forEach { (osArch, agentDistribution) ->
      val (os, arch) = osArch
      val suffix = mappedOsArch[osArch]

      // A pair without a build gets no cli variables at all, even when a distribution was found.
      val build = agentBuilds[osArch] ?: return@forEach

      when {
        agentDistribution != null -> {
          variablesToSet += "cli_version_$suffix" to build
          variablesToSet += "cli_sha256_$suffix" to agentDistribution.sha256
          if (agentDistribution.uri.scheme == "file") {
            variablesToSet +=
              "cli_url_$suffix" to "inline://tbcli-${agentDistribution.sha256}.tar.gz?os=${os.urlKey()}&arch=${arch.urlKey()}"
          } else {
            possibleUrlsToDownload[agentDistribution.uri.toString()] = agentDistribution.sha256
            variablesToSet += "cli_url_$suffix" to agentDistribution.uri.toString()
          }
        }

        else -> variablesToSet += "cli_version_$suffix" to build
      }
    }
    jbrToDownload.forEach { (osArch, distInfo) ->
      variablesToSet += "jbr_url_${mappedOsArch[osArch]}" to distInfo.uri.toString()
      // The name is the last path segment without .tar.gz, so a URI ending in /foo.tar.gz yields
      // foo, and other extensions stay.
      variablesToSet += "jbr_name_${mappedOsArch[osArch]}" to
        distInfo.uri.toString().substringAfterLast('/').removeSuffix(".tar.gz")
      variablesToSet += "jbr_sha256_${mappedOsArch[osArch]}" to distInfo.sha256
      // Keyed by URL string, so when two entries share a URL the later SHA-256 replaces the
      // earlier one.
      possibleUrlsToDownload[distInfo.uri.toString()] = distInfo.sha256
    }
    when {
      tbcliLocationOverride != null -> {
        LOG.info("Toolbox Agent cache directory overridden to $tbcliLocationOverride")
        variablesToSet += "cache_dir" to tbcliLocationOverride
      }

      else -> variablesToSet += "cache_dir" to ""
    }
    // These keys are always written, with empty values.
    variablesToSet += "cli_path" to ""
    variablesToSet += "java_path" to ""
    variablesToSet += "min_free_mb" to expectedFreeDiskSpaceMB.toString()
    variablesToSet += "cli_debug_port" to ""
    variablesToSet += "cli_debug_suspend" to ""
    variablesToSet += "run_script_name" to runScriptName
    return variablesToSet to possibleUrlsToDownload
  }
}
