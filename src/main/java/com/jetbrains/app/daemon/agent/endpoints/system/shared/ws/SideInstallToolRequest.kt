/*
 * Serializable value pairing a tool identifier with its build number string.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

@Serializable
public data class SideInstallToolRequest(
    val toolId: String,
    val buildNumber: String,
)
