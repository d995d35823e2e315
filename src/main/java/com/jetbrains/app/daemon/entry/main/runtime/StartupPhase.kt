package com.jetbrains.app.daemon.entry.main.runtime

/**
 * Startup phase reported in the daemon's process info.
 */
enum class StartupPhase {
  LOCK_ACQUIRED,

  LOADING_STORAGE,

  CONFIGURING,

  SERVER_STARTING,

  /**
   * While in this phase a previously written PID file is removed again.
   */
  SERVER_RESTARTING,

  SERVER_STARTED,
}
