/*
 * Checks how daemon directories are chosen from environment variables through `probePaths`.
 * `probePaths` takes an environment map, and optionally a home directory, and returns paths keyed
 * by "bundles", "data", "logs" and "cache". Precedence is: the snapshot base path first, then each
 * directory's own variable, then platform defaults.
 */
package com.jetbrains.app.daemon.shared

import com.jetbrains.app.os.Os
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue

class DaemonPathsTest {
  @Test
  fun `the snapshot base path holds all directories and wins over the single overrides`() {
    // `JETBRAINS_DAEMON_DATA_DIRECTORY` is set too, but data still goes under /snap.
    val paths = probePaths(mapOf("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH" to "/snap", "JETBRAINS_DAEMON_DATA_DIRECTORY" to "/other"))
    assertEquals(listOf("/snap/bundles", "/snap/data", "/snap/logs", "/snap/cache"),
                 listOf(paths["bundles"], paths["data"], paths["logs"], paths["cache"]))
  }

  @Test
  fun `each directory has its own override`() {
    val paths = probePaths(mapOf(
      "JETBRAINS_DAEMON_BUNDLES_DIRECTORY" to "/b", "JETBRAINS_DAEMON_DATA_DIRECTORY" to "/d",
      "JETBRAINS_DAEMON_LOG_DIRECTORY" to "/l", "JETBRAINS_DAEMON_CACHE_DIRECTORY" to "/c",
    ))
    assertEquals(listOf("/b", "/d", "/l", "/c"), listOf(paths["bundles"], paths["data"], paths["logs"], paths["cache"]))
  }

  @Test
  fun `on Linux the defaults follow the XDG directories, else the home directory`() {
    // The test is skipped, not failed, on any OS other than Linux.
    assumeTrue(Os.current == Os.Linux)
    val xdg = probePaths(mapOf("XDG_DATA_HOME" to "/xdata", "XDG_CACHE_HOME" to "/xcache"))
    assertEquals("/xdata/JetBrains/Daemon/data", xdg["data"])
    assertEquals("/xdata/JetBrains/Daemon/bundles", xdg["bundles"])
    assertEquals("/xdata/JetBrains/Daemon/logs", xdg["logs"])
    // The cache sits directly in JetBrains/Daemon, without a further subdirectory.
    assertEquals("/xcache/JetBrains/Daemon", xdg["cache"])
    // Without XDG variables, data falls back to ~/.local/share and the cache to ~/.cache.
    val home = probePaths(emptyMap(), home = "/h")
    assertEquals("/h/.local/share/JetBrains/Daemon/data", home["data"])
    assertEquals("/h/.cache/JetBrains/Daemon", home["cache"])
  }
}
