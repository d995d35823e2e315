/*
 * Fixed build number and network API identifier for the daemon agent.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

internal const val DAEMON_REMDEV_AGENT_BUILD_NUMBER = "3.7.0.85839"
internal const val DAEMON_REMDEV_AGENT_NETWORK_API_DATE = "20231108"
