/*
 * Starts the daemon process and turns every outcome into a process exit code. daemonMain refuses
 * unsafe privileges, creates the log and data directories, and then runs the rest inside a
 * file-only logger. Inside the logger it loads static_config.json, sets up error reporting and
 * calls innerMain. innerMain takes the single-instance lock and blocks in the server run, mapping
 * each way the run ends to its own DaemonExitCode.
 */
@file:JvmName("Daemon")

package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.config.loadJsonConfig
import com.jetbrains.app.daemon.entry.elevation.ElevatedPrivilegeCheck
import com.jetbrains.app.daemon.entry.main.runtime.StartupReporter
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.lock.DaemonLock
import com.jetbrains.app.daemon.logger.withLogger
import com.jetbrains.app.daemon.network.DefaultHttpClientProvider
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.observability.diogen.sendErrorsToDiogen
import com.jetbrains.app.daemon.server.ServerConfigurationFailure
import com.jetbrains.app.daemon.server.ServerStartFailure
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import java.nio.file.Files
import kotlin.time.Duration

private val LOG = Logger.tag("daemon")

const val DAEMON_RUN_LAUNCH_ARG: String = "run"

fun daemonMain(
  processStartNanos: Long,
) {
  // Runs before any directory or log is created, so a refused run leaves nothing on disk.
  if (!ElevatedPrivilegeCheck.isSafeToRunWithCurrentPrivileges()) {
    System.err.println("Refusing to run with unsafe elevated privileges")
    exitProcess(DaemonExitCode.Main.ELEVATED_PRIVILEGES)
  }

  try {
    // Created before the logger is set up, so failures are reported on stderr
    Files.createDirectories(DaemonPaths.logDirectory)
    Files.createDirectories(DaemonPaths.dataDirectory)
  } catch (t: Throwable) {
    t.printStackTrace()
    exitProcess(DaemonExitCode.Main.DIRECTORIES_FAILURE)
  }

  try {
    // The block's last expression, either innerMain's result or MAIN_FAILURE, becomes code, and
    // exitProcess is called only after the block returns.
    val code = withLogger(logName = "daemon", fileOnly = true) {
      LOG.info(
        "JetBrains Daemon v${DaemonVersion.CURRENT_STRING}\n${DaemonPaths.debugInfo()}",
      )

      val staticConfigPath = DaemonPaths.dataDirectory.resolve("static_config.json")
      val staticConfig = loadJsonConfig(staticConfigPath)
      val httpClientProvider = DefaultHttpClientProvider()
      // Set up with the same provider and config that innerMain receives.
      sendErrorsToDiogen(httpClientProvider, staticConfig)

      try {
        innerMain(httpClientProvider, processStartNanos, staticConfig)
      } catch (t: Throwable) {
        LOG.error(t)
        DaemonExitCode.Main.MAIN_FAILURE
      }
    }
    exitProcess(code)
  } catch (t: Throwable) {
    t.printStackTrace()
    exitProcess(DaemonExitCode.Main.MAIN_FAILURE)
  }
}

private fun innerMain(
  httpClientProvider: HttpClientProvider,
  processStartNanos: Long,
  staticConfig: DaemonConfig,
): DaemonExitCode {
  LOG.debug("Acquiring instance lock...")
  // A null from tryLock means another daemon holds the lock, so this process returns
  // SECONDARY_INSTANCE without starting a server.
  val lock = DaemonLock.tryLock() ?: run {
    LOG.info("Another daemon is already running")
    return DaemonExitCode.Main.SECONDARY_INSTANCE
  }

  // use releases the lock on every return path, including each mapped exception below.
  return lock.use {
    val startupReporter = StartupReporter(processStartNanos)

    if (serverStartupDelay > Duration.ZERO) {
      LOG.info("Delaying server startup by $serverStartupDelay (test mode)")
      Thread.sleep(serverStartupDelay.inWholeMilliseconds)
    }

    LOG.info("Starting the daemon server at ${DaemonSocket.socketPath}...")
    // The specific catches must come before Throwable. Otherwise an idle exit or a requested
    // shutdown would be reported as SERVER_FAILURE.
    try {
      runDaemonBlocking(httpClientProvider, startupReporter, staticConfig)
    } catch (_: GracefulIdleExitException) {
      LOG.info("Bye")
      DaemonExitCode.Main.IDLE_EXIT
    } catch (e: ShutdownException) {
      LOG.info("Bye (${e.message})")
      DaemonExitCode.Main.SHUTDOWN
    } catch (t: ServerConfigurationFailure) {
      LOG.error("Failed to configure the server", t)
      DaemonExitCode.Main.SERVER_CONFIGURATION_FAILURE
    } catch (t: ServerStartFailure) {
      LOG.error("Failed to start the server", t)
      DaemonExitCode.Main.SERVER_START_FAILURE
    } catch (t: Throwable) {
      LOG.error("Failed to run the server", t)
      DaemonExitCode.Main.SERVER_FAILURE
    }
  }
}
