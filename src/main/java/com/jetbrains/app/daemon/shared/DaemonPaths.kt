/*
 * Works out where the daemon keeps its bundles, data, logs and cache, and where the current
 * bundle's executable sits. Each directory is chosen in the same order: a snapshot base-path
 * variable, if set, wins with a fixed subfolder; next a variable specific to that directory; last
 * an OS default under the user's home or the platform data folder plus the product subpath. Each
 * directory is computed once, on first access, and made absolute, so later environment or
 * working-directory changes don't affect it. debugInfo reads them all together for diagnostics.
 */
package com.jetbrains.app.daemon.shared

import com.jetbrains.app.os.Os
import java.nio.file.Path
import java.nio.file.Paths

internal object DaemonPaths {

  /**
   * Joins the current bundle with the per-OS bundle name and executable path, e.g.
   * <bundles>/current/jetbrainsd/bin/jetbrainsd on Linux and
   * <bundles>/current/jetbrainsd.app/Contents/MacOS/jetbrainsd on Mac.
   */
  val currentDaemonExecutable: Path by lazy {
    currentBundleDirectory.resolve(bundleDirectoryName).resolve(relativeExecutablePath)
  }

  /**
   * toAbsolutePath anchors a relative variable value at the working directory as it stands on
   * first access.
   */
  val bundlesDirectory: Path by lazy { computeBundlesDirectory().toAbsolutePath() }

  private fun computeBundlesDirectory(): Path =
    envPath("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH")?.resolve("bundles")
      ?: envPath("JETBRAINS_DAEMON_BUNDLES_DIRECTORY")
      ?: getSystemDaemonDataDirectory().resolve("bundles")

  val currentBundleDirectory: Path by lazy { bundlesDirectory.resolve("current") }

  /**
   * A plain getter rather than lazy, so it re-reads Os.current on every access.
   */
  val bundleDirectoryName: String
    get() =
      when (Os.current) {
        Os.Mac -> "jetbrainsd.app"
        Os.Windows,
        Os.Linux -> "jetbrainsd"
      }

  val relativeExecutablePath: Path
    get() =
      when (Os.current) {
        Os.Mac -> Paths.get("Contents", "MacOS", "jetbrainsd")
        Os.Windows -> Paths.get("bin", "jetbrainsd.exe")
        Os.Linux -> Paths.get("bin", "jetbrainsd")
      }

  val dataDirectory: Path by lazy { computeDataDirectory().toAbsolutePath() }

  private fun computeDataDirectory(): Path =
    envPath("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH")?.resolve("data")
      ?: envPath("JETBRAINS_DAEMON_DATA_DIRECTORY") ?: getSystemDaemonDataDirectory().resolve("data")

  val logDirectory: Path by lazy { computeLogDirectory().toAbsolutePath() }

  private fun computeLogDirectory(): Path =
    envPath("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH")?.resolve("logs")
      ?: envPath("JETBRAINS_DAEMON_LOG_DIRECTORY")
      ?: (
        if (Os.isMac) {
          // Only on Mac do default logs leave the data directory, going to the user's Library/Logs
          // folder instead.
          userHome().resolve("Library").resolve("Logs").resolve(getProductPath())
        } else {
          getSystemDaemonDataDirectory().resolve("logs")
        }
        )

  val cacheDirectory: Path by lazy { computeCacheDirectory().toAbsolutePath() }

  private fun computeCacheDirectory(): Path =
    envPath("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH")?.resolve("cache")
      ?: envPath("JETBRAINS_DAEMON_CACHE_DIRECTORY")
      ?: (
        when (Os.current) {
          Os.Mac -> {
            userHome().resolve("Library").resolve("Caches").resolve(getProductPath())
          }
          Os.Windows -> {
            getSystemDaemonDataDirectory().resolve("cache")
          }
          // Linux follows the XDG cache variable when set, otherwise ~/.cache, and then appends
          // the product subpath.
          Os.Linux -> {
            val cacheDir =
              envPath("XDG_CACHE_HOME") ?: userHome().resolve(".cache")
            cacheDir.resolve(getProductPath())
          }
        }
        )

  /**
   * Per-OS base plus product subpath; the default bundles and data folders sit under it, as do
   * logs except on Mac and the cache on Windows only.
   */
  private fun getSystemDaemonDataDirectory(): Path = getSystemDataDirectory().resolve(getProductPath())

  private fun getSystemDataDirectory(): Path =
    when (Os.current) {
      Os.Mac -> userHome().resolve("Library").resolve("Application Support")
      Os.Windows ->
        envPath("LOCALAPPDATA") ?: userHome().resolve("AppData").resolve("Local")
      Os.Linux -> envPath("XDG_DATA_HOME") ?: userHome().resolve(".local").resolve("share")
    }

  /**
   * An unset variable yields null, which makes the caller's elvis chain fall through to its next
   * choice.
   */
  private fun envPath(variableName: String): Path? = System.getenv(variableName)?.let(Paths::get)

  private fun userHome(): Path = Paths.get(System.getProperty("user.home"))

  private fun getProductPath(): Path = Paths.get("JetBrains", "Daemon")

  /**
   * Reading every property here forces its lazy computation; a failure to get the PID shows as N/A
   * instead of aborting the report.
   */
  fun debugInfo(): String {
    val pid =
      try {
        ProcessHandle.current().pid().toString()
      } catch (e: Exception) {
        "N/A"
      }

    return """
      PID:         $pid
      Socket:      ${DaemonSocket.socketPath}
      Executable:  $currentDaemonExecutable
      Bundles dir: $bundlesDirectory
      Logs dir:    $logDirectory
      Data dir:    $dataDirectory
      Cache dir:   $cacheDirectory
      Working dir: ${Path.of("").toAbsolutePath()}
    """
      .trimIndent()
  }
}
