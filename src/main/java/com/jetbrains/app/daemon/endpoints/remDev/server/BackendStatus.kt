/*
 * Models whether a backend is running, with an optional client join link.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

sealed interface BackendStatus {
    data class Running(val clientJoinLink: String?) : BackendStatus
    data object NotRunning : BackendStatus
}
