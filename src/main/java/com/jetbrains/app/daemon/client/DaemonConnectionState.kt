/*
 * Tracks whether the client is disconnected or connected, and to which daemon process.
 */
package com.jetbrains.app.daemon.client

sealed interface DaemonConnectionState {
    data object Disconnected : DaemonConnectionState
    data class Connected(val info: DaemonProcessInfo) : DaemonConnectionState {
        val version get() = info.version
    }
}
