/*
 * Result of a status probe: the process details on success, or a failure reason.
 */
package com.jetbrains.app.daemon.shared

sealed interface StatusCheck {
    data class Ok(val pid: Long, val processToken: String?, val version: String) : StatusCheck
    data class Failed(val reason: StatusCheckFailureReason) : StatusCheck
}
