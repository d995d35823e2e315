/*
 * Constants naming the app, plus a user-agent string of the name and current version.
 */
package com.jetbrains.app.daemon.info

const val APP_CODE = "JBD"
const val APP_NAME = "JetBrains Daemon"

val USER_AGENT_MONIKER: String = "$APP_NAME / ${DaemonVersion.CURRENT_STRING}"
