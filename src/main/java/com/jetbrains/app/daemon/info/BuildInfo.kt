/*
 * Holds the version string built into the daemon.
 */
package com.jetbrains.app.daemon.info

object BuildInfo {
    val VERSION: String get() = "0.8.6627"
}
