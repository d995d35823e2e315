/*
 * Holds the client build's version string as a single read-only value.
 */
package com.jetbrains.app.daemon.client

internal object BuildInfo {
    val VERSION: String = "0.8.7992"
}
