package com.jetbrains.app.daemon.logger

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.nio.file.Files
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.walk
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val LOG = Logger.tag("log-housekeeper")

private val logRetention = 7.days

/** The daemon's logging, held by the system API; no call reads it yet. */
class LogbackLoggerService

/** Every few hours, deletes the files under the log directory that were not written for [logRetention]. */
fun CoroutineScope.launchLogHousekeeper(): Job = launch(CoroutineName("log-housekeeper") + Dispatchers.IO) {
  while (true) {
    try {
      val oldest = System.currentTimeMillis() - logRetention.inWholeMilliseconds
      DaemonPaths.logDirectory.walk()
        .filter { it.isRegularFile() && it.getLastModifiedTime().toMillis() < oldest }
        .forEach {
          Files.deleteIfExists(it)
          LOG.info("Deleted old log $it")
        }
    } catch (e: Exception) {
      LOG.warn("Log housekeeping failed", e)
    }
    delay(6.hours)
  }
}
