/*
 * Status events for serialization, each encoded under its SerialName: a failed connection with its
 * message, a backend not running in a named environment, or no problem.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface StatusEvent {
    @Serializable
    @SerialName("connection-failed")
    data class ConnectionFailed(val message: String) : StatusEvent

    @Serializable
    @SerialName("backend-not-running")
    data class BackendNotRunning(val environmentName: String) : StatusEvent

    @Serializable
    @SerialName("no-problem")
    data object NoProblem : StatusEvent
}
