/*
 * Prints the current version string when the only argument is "--version" and then simply returns;
 * any other arguments exit with INVALID_ARGS.
 */
package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.exitProcess

const val VERSION_LAUNCH_ARG = "--version"

fun versionMain(args: Array<String>) {
  if (args.size == 1 && args[0] == VERSION_LAUNCH_ARG) {
    println(DaemonVersion.CURRENT_STRING)
  }
  else {
    exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
  }
}
