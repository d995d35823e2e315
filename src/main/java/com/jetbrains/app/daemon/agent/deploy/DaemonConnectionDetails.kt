/*
 * Serializable value holding the RPC endpoint, an optional REST endpoint and an optional auth
 * token.
 */
package com.jetbrains.app.daemon.agent.deploy

import kotlinx.serialization.Serializable

@Serializable
data class DaemonConnectionDetails(
    val rpcListenOn: DaemonListenOn,
    val restListenOn: DaemonListenOn?,
    val authToken: String?,
)
