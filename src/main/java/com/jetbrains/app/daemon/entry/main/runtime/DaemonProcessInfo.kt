/*
 * Serializable snapshot of a daemon's version, pid, optional process token, startup phase and age,
 * with the age held as raw nanoseconds.
 */
package com.jetbrains.app.daemon.entry.main.runtime

import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Represents a daemon process along with its metadata.
 */
@Serializable
class DaemonProcessInfo(
  val version: String,
  val pid: Long,
  val processToken: String?,
  val ageNanos: Long,
  val phase: StartupPhase,
) {
  /**
   * Computed anew on each read, e.g. ageNanos 1_500_000_000 becomes a 1.5-second Duration.
   */
  val age: Duration
    get() = ageNanos.toDuration(DurationUnit.NANOSECONDS)

  override fun toString() =
    "version=$version, pid=$pid, processToken=$processToken, age=$age, phase=$phase"
}
