package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os

/** Provides JRE and agent distributions for deployment. */
interface DaemonAgentDistributionProvider {
  /**
   * Provides the agent distribution.
   * @param os target os.
   * @param arch target arch.
   * @param jreIncluded if the jre is being deployed as well.
   * */
  suspend fun getAgentDistribution(os: Os, arch: CpuArch, jreIncluded: Boolean = true): DaemonDistributionInfo?

  /**
   * Provides the JRE distribution for the agent.
   * @param os target os.
   * @param arch target arch.
   * */
  suspend fun getJreDistribution(os: Os, arch: CpuArch): DaemonDistributionInfo?

  /** Provides the build of the agent being deployed. */
  suspend fun getAgentBuild(os: Os, arch: CpuArch):String?
}
