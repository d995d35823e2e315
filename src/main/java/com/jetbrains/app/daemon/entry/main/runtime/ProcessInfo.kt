/*
 * Stores the daemon's process info as JSON in the daemon data directory and reads it back to find
 * the running daemon process. A write serializes the info and passes it to atomicWrite, so the
 * target file is only ever replaced by a complete staging file. Every read, write and lookup
 * catches Throwable, logs it, and either returns null or does nothing. A lookup first reads the
 * info, then needs the recorded process token to match the token of the live process with that PID
 * before it returns a handle.
 */
package com.jetbrains.app.daemon.entry.main.runtime

import com.jetbrains.app.daemon.entry.main.daemonProcessHandle
import com.jetbrains.app.daemon.os.process.token.processTokenSafe
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.libraries.ex.kotlin.nio.file.atomicMoveTo
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.jvm.optionals.getOrNull
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.VisibleForTesting

private val LOG = Logger.tag("process-info")

/**
 * The path is resolved again on each call rather than cached.
 */
private fun getProcessInfoFilePath(): Path = DaemonPaths.dataDirectory.resolve("process_info.json")

fun writeProcessInfoSafe(info: DaemonProcessInfo) {
  getProcessInfoFilePath().writeProcessInfoSafe(info)
}

/** Writes to a sibling staging file first, then moves it over the target atomically. */
fun Path.atomicWrite(content: String) {
  // For example, process_info.json is staged as process_info.json.inprogress in the same
  // directory.
  val staging = resolveSibling("$name.inprogress")
  staging.writeText(content)
  staging.atomicMoveTo(this)
}

fun readProcessInfoSafe(): DaemonProcessInfo? {
  return getProcessInfoFilePath().readProcessInfoSafe()
}

fun findDaemonProcessSafe(): DaemonProcess? {
  return getProcessInfoFilePath().findDaemonProcessSafe()
}

@VisibleForTesting
fun Path.readProcessInfoSafe(): DaemonProcessInfo? {
  return try {
    Json.decodeFromString(DaemonProcessInfo.serializer(), readText())
  }
  catch (t: NoSuchFileException) {
    LOG.debug("Failed to read heartbeat", t)
    null
  }
  catch (t: Throwable) {
    LOG.error("Failed to read heartbeat", t)
    null
  }
}

@VisibleForTesting
fun Path.writeProcessInfoSafe(info: DaemonProcessInfo) {
  try {
    val jsonString = Json.encodeToString(DaemonProcessInfo.serializer(), info)
    atomicWrite(jsonString)
  }
  catch (t: Throwable) {
    LOG.error("Failed to write process info", t)
  }
}

@VisibleForTesting
fun Path.findDaemonProcessSafe(): DaemonProcess? {
  val processInfo = readProcessInfoSafe() ?: return null
  return findDaemonProcessSafe(processInfo = processInfo)
}

private fun findDaemonProcessSafe(processInfo: DaemonProcessInfo): DaemonProcess? {
  return try {
    val handle = resolveProcessHandle(processInfo) ?: return null
    DaemonProcess(processInfo, handle)
  }
  catch (t: Throwable) {
    LOG.error("Cannot find daemon process", t)
    null
  }
}

private fun resolveProcessHandle(info: DaemonProcessInfo): ProcessHandle? {
  // If the info has no token, the handle comes from daemonProcessHandle instead of from the token
  // comparison below.
  if (info.processToken == null) {
    LOG.warn("No process token for ${info.pid}, falling back to the command-line match")
    return daemonProcessHandle(info.pid)
  }
  // If the recorded token differs from the live token for the same PID, this returns null. No
  // handle is returned for whatever process now holds that PID.
  if (info.processToken != processTokenSafe(info.pid)) return null
  // ProcessHandle.of gives an empty Optional when no process has this PID, and that becomes null.
  return ProcessHandle.of(info.pid).getOrNull()
}
