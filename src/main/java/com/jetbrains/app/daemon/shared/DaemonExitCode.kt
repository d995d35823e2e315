/*
 * Gives the daemon's process exit statuses a typed wrapper whose equality, hash and text all
 * follow the wrapped integer, so two instances holding the same number are interchangeable. The
 * codes fall into three groups: Main (80–89), Launcher (40–49 and 92–96) and general ones on the
 * companion (0, 100, 101). toString looks the number back up through name() to attach a readable
 * label. exitProcess turns one of these values into a real JVM exit.
 */
package com.jetbrains.app.daemon.shared

class DaemonExitCode(val value: Int) {
  /**
   * Equality compares only the integer, so DaemonExitCode(83) == Main.IDLE_EXIT holds even for an
   * instance built from a raw number; hashCode returns that same integer so the two stay
   * consistent in sets and maps.
   */
  override fun equals(other: Any?): Boolean = other is DaemonExitCode && value == other.value

  override fun hashCode(): Int = value

  /**
   * Renders the number followed by its label, e.g. DaemonExitCode(83) gives "83 (IDLE_EXIT)" and
   * DaemonExitCode(7) gives "7 (UNKNOWN_EXIT_CODE)".
   */
  override fun toString(): String {
    return "$value (${name()})"
  }

  /**
   * Numbers are not declared in order (SHUTDOWN is 88 while DIRECTORIES_FAILURE is 84). A new code
   * needs a number no other group uses, or name() will report whichever branch matches first.
   */
  object Main {
    val MAIN_FAILURE: DaemonExitCode = DaemonExitCode(80)
    val SECONDARY_INSTANCE: DaemonExitCode = DaemonExitCode(81)
    val ELEVATED_PRIVILEGES: DaemonExitCode = DaemonExitCode(82)
    val IDLE_EXIT: DaemonExitCode = DaemonExitCode(83)
    val SHUTDOWN: DaemonExitCode = DaemonExitCode(88)
    val DIRECTORIES_FAILURE: DaemonExitCode = DaemonExitCode(84)
    val SERVER_FAILURE: DaemonExitCode = DaemonExitCode(85)
    val SERVER_START_FAILURE: DaemonExitCode = DaemonExitCode(86)
    val SERVER_CONFIGURATION_FAILURE: DaemonExitCode = DaemonExitCode(87)
    val MAIN_PROCESS_INFO_FAILURE: DaemonExitCode = DaemonExitCode(89)
  }

  /**
   * Launcher codes span two separate ranges, 40–49 and 92–96.
   */
  object Launcher {
    val LAUNCHER_FAILURE: DaemonExitCode = DaemonExitCode(40)
    val FOREIGN_MAIN_PROCESS_HEARTBEAT_UNAVAILABLE: DaemonExitCode = DaemonExitCode(41)
    val TOO_OLD: DaemonExitCode = DaemonExitCode(42)
    val INSTALLATION_FAILURE: DaemonExitCode = DaemonExitCode(43)
    val SECONDARY_INSTALLATION: DaemonExitCode = DaemonExitCode(44)
    val SECONDARY_INSTANCE_INSTALLATION_FAILURE: DaemonExitCode = DaemonExitCode(45)
    val LAUNCH_MAIN_FAILURE: DaemonExitCode = DaemonExitCode(46)
    val MAIN_EXITED: DaemonExitCode = DaemonExitCode(47)
    val MAIN_PROCESS_HEARTBEAT_UNAVAILABLE: DaemonExitCode = DaemonExitCode(48)
    val MAIN_PROCESS_STARTUP_TIMED_OUT: DaemonExitCode = DaemonExitCode(49)
    val INVALID_ARGS: DaemonExitCode = DaemonExitCode(92)
    val UNKNOWN_LOCATION: DaemonExitCode = DaemonExitCode(93)
    val CONNECTION_TIMEOUT: DaemonExitCode = DaemonExitCode(94)
    val CONNECTION_ERROR: DaemonExitCode = DaemonExitCode(95)
    val CONCURRENT_INSTALLATION: DaemonExitCode = DaemonExitCode(96)
  }

  companion object {
    val SUCCESS: DaemonExitCode = DaemonExitCode(0)
    val FAILURE: DaemonExitCode = DaemonExitCode(100)
    val DE_ELEVATION_FAILURE: DaemonExitCode = DaemonExitCode(101)
  }

  /**
   * Matches on the integer rather than the instance, checking branches top to bottom; every
   * constant declared above has a branch, and any other number falls to the else label. A constant
   * added without a branch here will print as unknown.
   */
  private fun name(): String =
    when (value) {
      SUCCESS.value -> "SUCCESS"
      FAILURE.value -> "FAILURE"
      DE_ELEVATION_FAILURE.value -> "DE_ELEVATION_FAILURE"

      Main.MAIN_FAILURE.value -> "MAIN_FAILURE"
      Main.SECONDARY_INSTANCE.value -> "SECONDARY_INSTANCE"
      Main.ELEVATED_PRIVILEGES.value -> "ELEVATED_PRIVILEGES"
      Main.IDLE_EXIT.value -> "IDLE_EXIT"
      Main.SHUTDOWN.value -> "SHUTDOWN"
      Main.DIRECTORIES_FAILURE.value -> "DIRECTORIES_FAILURE"
      Main.SERVER_FAILURE.value -> "SERVER_FAILURE"
      Main.SERVER_START_FAILURE.value -> "SERVER_START_FAILURE"
      Main.SERVER_CONFIGURATION_FAILURE.value -> "SERVER_CONFIGURATION_FAILURE"
      Main.MAIN_PROCESS_INFO_FAILURE.value -> "MAIN_PROCESS_INFO_FAILURE"

      Launcher.LAUNCHER_FAILURE.value -> "LAUNCHER_FAILURE"
      Launcher.TOO_OLD.value -> "TOO_OLD"
      Launcher.INSTALLATION_FAILURE.value -> "INSTALLATION_FAILURE"
      Launcher.SECONDARY_INSTALLATION.value -> "SECONDARY_INSTALLATION"
      Launcher.SECONDARY_INSTANCE_INSTALLATION_FAILURE.value ->
        "SECONDARY_INSTANCE_INSTALLATION_FAILURE"
      Launcher.LAUNCH_MAIN_FAILURE.value -> "LAUNCH_MAIN_FAILURE"
      Launcher.MAIN_EXITED.value -> "MAIN_EXITED"
      Launcher.MAIN_PROCESS_HEARTBEAT_UNAVAILABLE.value -> "MAIN_PROCESS_HEARTBEAT_UNAVAILABLE"
      Launcher.FOREIGN_MAIN_PROCESS_HEARTBEAT_UNAVAILABLE.value ->
        "FOREIGN_MAIN_PROCESS_HEARTBEAT_UNAVAILABLE"
      Launcher.MAIN_PROCESS_STARTUP_TIMED_OUT.value -> "MAIN_PROCESS_STARTUP_TIMED_OUT"
      Launcher.INVALID_ARGS.value -> "INVALID_ARGS"
      Launcher.UNKNOWN_LOCATION.value -> "UNKNOWN_LOCATION"
      Launcher.CONNECTION_TIMEOUT.value -> "CONNECTION_TIMEOUT"
      Launcher.CONNECTION_ERROR.value -> "CONNECTION_ERROR"
      Launcher.CONCURRENT_INSTALLATION.value -> "CONCURRENT_INSTALLATION"

      else -> "UNKNOWN_EXIT_CODE"
    }
}

/**
 * Returning Nothing lets callers use this where an expression is expected, such as after an elvis
 * operator; the JVM halts with code.value, so 0 for SUCCESS.
 */
fun exitProcess(code: DaemonExitCode): Nothing = kotlin.system.exitProcess(code.value)
