/*
 * Serializable older connection form holding one listen address and an optional token, converted
 * into the current details type.
 */
package com.jetbrains.app.daemon.agent.deploy

import kotlinx.serialization.Serializable

@Serializable
data class LegacyDaemonConnectionDetails(
    val listenOn: DaemonListenOn,
    val authToken: String?,
) {
    /**
     * The single address becomes the RPC address, and the REST address stays null.
     */
    fun toConnectionDetails(): DaemonConnectionDetails = DaemonConnectionDetails(
        rpcListenOn = listenOn,
        restListenOn = null,
        authToken = authToken,
    )
}
