package com.jetbrains.app.daemon.entry.main

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * System environment variable which disables the OS URI scheme handler if set to "false".
 */
const val ENV_JETBRAINS_DAEMON_OS_URI_SCHEME_HANDLER =
  "JETBRAINS_DAEMON_OS_URI_SCHEME_HANDLER"
val isSystemUriSchemeHandler: Boolean =
  envBoolean(ENV_JETBRAINS_DAEMON_OS_URI_SCHEME_HANDLER, true)

/**
 * It is possible to set a custom timeout for polling startup status.
 */
const val ENV_JETBRAINS_DAEMON_STARTUP_STATUS_POLL_TIMEOUT_MS =
  "JETBRAINS_DAEMON_STARTUP_STATUS_POLL_TIMEOUT_MS"
val daemonStartupStatusPollTimeout: Duration =
  envDurationMs(ENV_JETBRAINS_DAEMON_STARTUP_STATUS_POLL_TIMEOUT_MS, 5.seconds)

/**
 * It is possible to set a custom interval for sending heartbeat during daemon startup.
 */
const val ENV_JETBRAINS_DAEMON_STARTUP_HEARTBEAT_INTERVAL_MS =
  "JETBRAINS_DAEMON_STARTUP_HEARTBEAT_INTERVAL_MS"
val daemonStartupHeartbeatInterval: Duration =
  envDurationMs(ENV_JETBRAINS_DAEMON_STARTUP_HEARTBEAT_INTERVAL_MS, 500.milliseconds)

/**
 * It is possible to set a custom timeout for daemon startup.
 */
const val ENV_JETBRAINS_DAEMON_STARTUP_TIMEOUT_MS = "JETBRAINS_DAEMON_STARTUP_TIMEOUT_MS"
val daemonStartupTimeout: Duration =
  envDurationMs(ENV_JETBRAINS_DAEMON_STARTUP_TIMEOUT_MS, 15.seconds)

fun envBoolean(variable: String, defaultValue: Boolean): Boolean =
  System.getenv(variable)?.toBooleanStrictOrNull() ?: defaultValue

fun envDurationMs(variable: String, defaultValue: Duration): Duration =
  System.getenv(variable)?.toLongOrNull()?.milliseconds ?: defaultValue
