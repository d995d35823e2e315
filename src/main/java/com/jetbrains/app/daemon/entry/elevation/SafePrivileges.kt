package com.jetbrains.app.daemon.entry.elevation

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.os.Os
import java.util.concurrent.Future

private val LOG = Logger.tag("elevation")

/** A started process: its [pid] and its exit code once it has exited. */
class ProcessWrapper(process: Process) {
  val pid: Long = process.pid()
  val onExit: Future<Int> = process.onExit().thenApply { it.exitValue() }
}

/**
 * Starts the process as is when this process is not elevated. When it is (root started through
 * sudo), the process is started as the user that sudo names (`SUDO_UID`/`SUDO_GID`) instead.
 * Returns null when there is no such user to go back to or the start fails.
 */
fun startWithSafePrivileges(processBuilder: ProcessBuilder): ProcessWrapper? {
  if (!ElevatedPrivilegeCheck.isElevated()) {
    return ProcessWrapper(processBuilder.start())
  }
  val uid = System.getenv("SUDO_UID")?.toIntOrNull()?.takeIf { it != 0 }
  val gid = System.getenv("SUDO_GID")?.toIntOrNull()
  if (uid == null || gid == null || Os.current == Os.Windows) {
    LOG.error("Running elevated, and there is no user to start the process as")
    return null
  }
  val command = processBuilder.command()
  val deElevated = when (Os.current) {
    Os.Mac -> listOf("/usr/bin/sudo", "-n", "-u", "#$uid", "-g", "#$gid", "-E", "--")
    else -> listOf("setpriv", "--reuid=$uid", "--regid=$gid", "--init-groups", "--")
  }
  LOG.info("Running elevated, starting the process as uid $uid, gid $gid")
  processBuilder.command(deElevated + command)
  return try {
    ProcessWrapper(processBuilder.start())
  } catch (t: Throwable) {
    LOG.error("Failed to start the process with safe privileges", t)
    null
  } finally {
    processBuilder.command(command)
  }
}
