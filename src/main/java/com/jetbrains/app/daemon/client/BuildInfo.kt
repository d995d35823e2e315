/*
 * Holds the client build's version string: the daemon's build constant, so the client requires the
 * version that a daemon built with it reports.
 */
package com.jetbrains.app.daemon.client

internal object BuildInfo {
    val VERSION: String = com.jetbrains.app.daemon.info.BuildInfo.VERSION
}
