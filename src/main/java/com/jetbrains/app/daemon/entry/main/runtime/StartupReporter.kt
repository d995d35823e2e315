/*
 * Reports daemon startup progress by rewriting the process info and creating or removing the PID
 * file. Construction starts two coroutines, each on a single-thread IO view. The heartbeat
 * requests a write every daemonStartupHeartbeatInterval. The writer drains those requests and
 * performs one write per request. startupPhase records the new phase, requests a write, and stops
 * the heartbeat on SERVER_STARTED. The writer keeps running and serves any later phase changes.
 * The first heartbeat write already reports LOCK_ACQUIRED.
 */
package com.jetbrains.app.daemon.entry.main.runtime

import com.jetbrains.app.daemon.entry.main.daemonStartupHeartbeatInterval
import com.jetbrains.app.daemon.entry.main.daemonStartupTimeout
import com.jetbrains.app.daemon.entry.main.pidFilePath
import com.jetbrains.app.daemon.entry.main.writePidFile
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.os.process.token.currentPid
import com.jetbrains.app.daemon.os.process.token.currentProcessToken
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import java.nio.file.Files
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

private val LOG = Logger.tag("startup-reporter")

class StartupReporter(private val processStartNanos: Long, private val cs: CoroutineScope = GlobalScope) {
  @Volatile private var phase: StartupPhase = StartupPhase.LOCK_ACQUIRED
  // This flag makes the PID file get written once per start and deleted once per restart. Repeated
  // writes in the same phase leave the file alone.
  @Volatile private var pidFileWritten: Boolean = false
  // The channel is conflated, so heartbeat and phase requests that arrive during a write collapse
  // into one pending write. trySend never suspends.
  private val writeRequests = Channel<Unit>(Channel.CONFLATED)
  private val heartbeatJob: Job

  init {
    heartbeatJob = cs.launch(CoroutineName("process-info-heartbeat") + Dispatchers.IO.limitedParallelism(1)) {
      while (true) {
        writeRequests.trySend(Unit)
        delay(daemonStartupHeartbeatInterval)
      }
    }
    cs.launch(CoroutineName("process-info-writer") + Dispatchers.IO.limitedParallelism(1)) {
      // Writes run one at a time in this coroutine, so the check-and-set on pidFileWritten is
      // never interleaved.
      for (ignored in writeRequests) {
        writeProcessInfoSafe()
      }
    }
  }

  fun startupPhase(phase: StartupPhase) {
    this.phase = phase
    writeRequests.trySend(Unit)
    // After the cancel, writes happen only on later startupPhase calls. The channel is never
    // closed, so the writer loop stays alive.
    if (phase == StartupPhase.SERVER_STARTED) heartbeatJob.cancel()
  }

  private fun writeProcessInfoSafe() {
    // Each write snapshots the phase at write time. Age is the elapsed nanoseconds since
    // processStartNanos.
    val info = DaemonProcessInfo(
      DaemonVersion.CURRENT_STRING,
      currentPid,
      currentProcessToken,
      System.nanoTime() - processStartNanos,
      phase,
    )
    writeProcessInfoSafe(info)
    if (info.phase == StartupPhase.SERVER_RESTARTING) {
      // A PID file written earlier is removed while restarting.
      if (pidFileWritten) {
        // Clearing the flag lets a later SERVER_STARTED, or a timeout, write the PID file again.
        pidFileWritten = false
        deletePidFileSafe()
      }
    }
    else if (info.phase == StartupPhase.SERVER_STARTED || info.age >= daemonStartupTimeout) {
      if (!pidFileWritten) {
        pidFileWritten = true
        writePidFileSafe()
      }
    }
  }

  private fun writePidFileSafe() {
    try {
      pidFilePath.writePidFile()
    }
    catch (t: Throwable) {
      LOG.error("Failed to write PID file", t)
    }
  }

  /** Best-effort: failures are only logged. */
  private fun deletePidFileSafe() {
    try {
      Files.deleteIfExists(pidFilePath)
    }
    catch (t: Throwable) {
      LOG.error("Failed to delete PID file", t)
    }
  }
}
