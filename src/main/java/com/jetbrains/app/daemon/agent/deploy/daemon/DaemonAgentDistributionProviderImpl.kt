/*
 * Resolves agent and JRE distributions for the build number fixed at construction. Agent lookup
 * goes through the shared downloadable-client resolver, which receives a callback that fetches
 * URLs as strings. JRE lookup goes to a JBR provider owned by this instance.
 */
package com.jetbrains.app.daemon.agent.deploy.daemon

import com.jetbrains.app.daemon.agent.deploy.DaemonAgentDistributionProvider
import com.jetbrains.app.daemon.agent.deploy.DaemonDistributionInfo
import com.jetbrains.app.daemon.agent.deploy.DownloadableToolboxAgentDistributionUtils
import com.jetbrains.app.daemon.agent.deploy.JbrDistributionProvider
import com.jetbrains.app.daemon.agent.deploy.download.DaemonFileDownloader
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os

class DaemonAgentDistributionProviderImpl(private val buildNumber: String) : DaemonAgentDistributionProvider {

  private val jbrDistributionProvider: JbrDistributionProvider = JbrDistributionProvider()

  override suspend fun getAgentDistribution(os: Os, arch: CpuArch, jreIncluded: Boolean): DaemonDistributionInfo? {
    return DownloadableToolboxAgentDistributionUtils.resolveDownloadableClient(
      build = buildNumber,
      os = os,
      arch = arch,
      jreIncluded = jreIncluded,
    ) { url ->
      DaemonFileDownloader.downloadString(url) {
        DownloadableToolboxAgentDistributionUtils.AgentNotFoundException()
      }
    }
  }

  override suspend fun getJreDistribution(os: Os, arch: CpuArch): DaemonDistributionInfo? {
    return jbrDistributionProvider.getJbrDistribution(os, arch)
  }

  /**
   * Returns the constructor's build number for every os and arch, so it is never null.
   */
  override suspend fun getAgentBuild(os: Os, arch: CpuArch): String? {
    return buildNumber
  }
}
