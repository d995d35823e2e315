/*
 * Defines a session with an id, an environment name, a nullable backend status flow, channel
 * binding and a suspending backend launch.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import kotlinx.coroutines.flow.StateFlow

interface RemDevSession {
    val id: String

    val environmentName: String

    val backendStatus: StateFlow<BackendStatus?>

    fun bindChannel(channelId: String)

    suspend fun launchBackend()
}
