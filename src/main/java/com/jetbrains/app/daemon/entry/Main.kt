package com.jetbrains.app.daemon.entry

import com.jetbrains.app.daemon.entry.main.DAEMON_RUN_LAUNCH_ARG
import com.jetbrains.app.daemon.entry.main.daemonMain
import com.jetbrains.app.daemon.entry.satellite.SSH_ASKPASS_LAUNCH_ARG
import com.jetbrains.app.daemon.entry.satellite.VERSION_LAUNCH_ARG
import com.jetbrains.app.daemon.entry.satellite.handleUriMain
import com.jetbrains.app.daemon.entry.satellite.launcherMain
import com.jetbrains.app.daemon.entry.satellite.sshAskpassMain
import com.jetbrains.app.daemon.entry.satellite.versionMain

/**
 * The one executable: `run` starts the daemon, `--version`, `sshAskpass` and `handleUri` are its
 * helper commands, anything else is the launcher (`[--require-version <version>]`).
 */
fun main(args: Array<String>) {
  val processStartNanos = System.nanoTime()
  when (args.firstOrNull()) {
    DAEMON_RUN_LAUNCH_ARG -> daemonMain(processStartNanos)
    VERSION_LAUNCH_ARG -> versionMain(args)
    SSH_ASKPASS_LAUNCH_ARG -> sshAskpassMain(args)
    "handleUri" -> handleUriMain(args)
    else -> launcherMain(args)
  }
}
