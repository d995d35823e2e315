package com.jetbrains.app.daemon.entry.main.runtime

import kotlinx.serialization.Serializable

/**
 * Represents information about the daemon installation process.
 *
 * This class is used to store and retrieve details about a specific installation process,
 * including its version, process ID, and an optional process token for identification purposes.
 *
 * @property version The version of the daemon installation.
 * @property pid The process ID of the daemon installation process.
 * @property processToken An optional unique identifier for the installation process, used for cross checking.
 */
@Serializable
class DaemonInstallationProcessInfo(
  val version: String,
  val pid: Long,
  val processToken: String?,
) {
  override fun toString() =
    "version=$version, pid=$pid, processToken=$processToken"
}
