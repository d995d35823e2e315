package com.jetbrains.app.daemon.entry.main.runtime

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.os.process.token.currentPid
import com.jetbrains.app.daemon.os.process.token.currentProcessToken
import com.jetbrains.app.daemon.os.process.token.processTokenSafe
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn

import java.nio.file.NoSuchFileException
import java.nio.file.Path

import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.readText
import kotlin.jvm.optionals.getOrNull

import kotlinx.serialization.json.Json

import org.jetbrains.annotations.VisibleForTesting

private val LOG = Logger.tag("installation-process-info")

private fun getInstallationProcessInfoFilePath() =
  DaemonPaths.dataDirectory.resolve("installation_process_info.json")

/**
 * Writes information about the installation process to a file.
 *
 * This method creates a `DaemonInstallationProcessInfo` object containing version,
 * process ID, and process token details, then writes it to a predefined file
 * location.
 */
fun writeInstallationProcessInfo() {
  val installationProcessInfo = DaemonInstallationProcessInfo(
    DaemonVersion.CURRENT_STRING,
    currentPid,
    currentProcessToken,
  )
  getInstallationProcessInfoFilePath().writeInstallationProcessInfoSafe(installationProcessInfo)
}

@VisibleForTesting
fun Path.writeInstallationProcessInfoSafe(installationProcessInfo: DaemonInstallationProcessInfo) {
  try {
    parent?.createDirectories()
    val txt = Json.encodeToString(DaemonInstallationProcessInfo.serializer(), installationProcessInfo)
    atomicWrite(txt)
  }
  catch (t: Throwable) {
    LOG.error("Failed to write installation process info at $this", t)
  }
}

/**
 * Deletes the installation process information file.
 */
fun deleteInstallationProcessInfo() {
  try {
    getInstallationProcessInfoFilePath().deleteIfExists()
  }
  catch (t: Throwable) {
    LOG.warn("Failed to delete installation process info at ${getInstallationProcessInfoFilePath()}", t)
  }
}

@VisibleForTesting
fun Path.readInstallationProcessInfoSafe(): DaemonInstallationProcessInfo? {
  try {
    val txt = this.readText()
    return Json.decodeFromString(DaemonInstallationProcessInfo.serializer(), txt)
  }
  catch (t: NoSuchFileException) {
    LOG.debug("No installation process info at $this", t)
  }
  catch (t: Throwable) {
    LOG.error("Failed to read installation process info at $this", t)
  }
  return null
}

/**
 * Determines an active foreign installation process.
 *
 * This function attempts to find an active daemon installation process by querying
 * the system's file system. If an active process is found and its PID does not
 * match the current process ID, the handle to the process is returned.
 *
 * @return A [ProcessHandle] representing the active foreign installation process,
 * or null if no such process exists or if the active process is the current process.
 */
fun activeForeignInstallationProcess(): ProcessHandle? {
  val process = getInstallationProcessInfoFilePath().findActiveInstallationProcess() ?: return null
  if (process.pid() == ProcessHandle.current().pid()) {
    return null
  }
  return process
}

/**
 * Retrieves the active installation process information for the daemon.
 *
 * This method reads the installation process information from a file, validates
 * the process handle and token, and determines if the installation process is
 * currently active.
 */
@VisibleForTesting
fun Path.findActiveInstallationProcess(): ProcessHandle? {
  val info = readInstallationProcessInfoSafe() ?: return null
  val handle = ProcessHandle.of(info.pid).getOrNull() ?: return null
  if (!handle.isAlive) return null
  if (!validateProcessToken(info)) return null
  return handle
}

private fun validateProcessToken(info: DaemonInstallationProcessInfo): Boolean {
  if (info.processToken == null) {
    // Without a stored token the process cannot be checked, so it is treated as valid
    LOG.warn("Cannot validate installation process token for ${info.pid}, assuming valid")
    return true
  }

  return info.processToken == processTokenSafe(info.pid)
}
