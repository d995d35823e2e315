/*
 * Maps each OS and CPU architecture pair to a runtime archive URL and the hash paired with it,
 * built from fixed constants when an instance is created. Callers look a pair up with
 * getJbrDistribution and read the required major version from getMinimalMajor.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import java.net.URI

class JbrDistributionProvider {

  companion object {
    const val JBR_PREFIX = "jetbrains-toolbox-slim-jre-jbrsdk-25.0.3"
    const val JBR_SUFFIX = "b508.4_32"
  }

  private val minimalMajorRequired = 25
  /**
   * All six pairs are listed; for Linux on ARM64 the URL ends in
   * jetbrains-toolbox-slim-jre-jbrsdk-25.0.3-linux-aarch64-b508.4_32.tar.gz under the host's
   * toolbox/agent/jre/ path.
   */
  private val jbrToDownload: Map<Pair<Os, CpuArch>, DaemonDistributionInfo> = listOf(
    (Os.Mac to CpuArch.ARM64) to "31ca12f133244abf7472208780b30ed052de5d205d8fbb661ec70782c3d80a90",
    (Os.Mac to CpuArch.X86_64) to "8dcbc656afd58dc83975ac99c32128dab948baa40a11df3625f1368c50132d50",
    (Os.Windows to CpuArch.ARM64) to "88500f88eb5d516370be36175c660cb83b7140fcb819c7d249a051dc1459fcd8",
    (Os.Windows to CpuArch.X86_64) to "c1d0cec5856d96fb0ee93b2f6594a1fa16659cc75dc3cab3da57d27a345f7b1c",
    (Os.Linux to CpuArch.ARM64) to "c29f5ecfd7eec586cc283fd71fc21745e16a9a6570d131f617196cb62cce033e",
    (Os.Linux to CpuArch.X86_64) to "0a29bd501f5bfb49c555ed2f2c760c0ba5ee4d9511664a352c3418cb6e404d6b"
  ).associate { (target, hash) ->
    val (os, arch) = target
    target to DaemonDistributionInfo(
      URI(
        "$AGENT_DOWNLOAD_HOST/toolbox/agent/jre/" + JBR_PREFIX + "-${urlString(os, arch)}-" + JBR_SUFFIX + ".tar.gz"
      ),
      hash
    )
  }

  /**
   * Uses the same os and arch names as the agent archive filenames.
   */
  private fun urlString(os: Os, arch: CpuArch): String {
    val osString = when (os) {
      Os.Linux -> "linux"
      Os.Mac -> "mac"
      Os.Windows -> "win32"
    }

    val archString = when (arch) {
      CpuArch.X86_64 -> "x64"
      CpuArch.ARM64 -> "aarch64"
    }
    return "$osString-$archString"
  }

  fun getJbrDistribution(os: Os, arch: CpuArch): DaemonDistributionInfo? =
    jbrToDownload[os to arch]

  fun getMinimalMajor(): Int {
    return minimalMajorRequired
  }
}
