package com.jetbrains.app.daemon.shared.launcher

import kotlinx.serialization.Serializable

/**
 * Details of a launched daemon process, as reported by the launcher.
 */
@Serializable
data class DaemonLauncherOutput(
    val pid: Long,
    private val processToken: String?, // process token, may be null
    val version: String,
    val socketPath: String,
    private val bundlesDirectory: String,
    private val dataDirectory: String,
    private val logDirectory: String,
    private val cacheDirectory: String,
)
