/*
 * Run as a coroutineScope block, it starts one async fetch per os/arch pair and returns the
 * results in input order, keeping null distributions.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Fetches the agent distribution for every os/arch pair concurrently.
internal class FetchAgentDistributions(
  private val osArchPairs: List<Pair<Os, CpuArch>>,
  private val agentDistributionProvider: DaemonAgentDistributionProvider
) : suspend (CoroutineScope) -> List<Pair<Pair<Os, CpuArch>, DaemonDistributionInfo?>> {
  /**
   * If any fetch throws, awaitAll rethrows it, and the failed child cancels its siblings in the
   * scope.
   */
  override suspend fun invoke(scope: CoroutineScope): List<Pair<Pair<Os, CpuArch>, DaemonDistributionInfo?>> =
    osArchPairs.map { (osType, arch) ->
      scope.async {
        val info = agentDistributionProvider.getAgentDistribution(osType, arch, false)
        (osType to arch) to info
      }
    }.awaitAll()
}
