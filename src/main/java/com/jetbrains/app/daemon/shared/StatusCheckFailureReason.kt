/*
 * Classifies status-check failures: timeout, socket and premature-close cases have failFast false,
 * while HTTP, malformed-body and other errors have failFast true.
 */
package com.jetbrains.app.daemon.shared

enum class StatusCheckFailureReason(val failFast: Boolean) {
    REQUEST_TIMEOUT(failFast = false),
    SOCKET_MISSING(failFast = false),
    SOCKET_ERROR(failFast = false),
    CONNECT_TIMEOUT(failFast = false),
    CLOSED_PREMATURELY(failFast = false),
    HTTP_ERROR(failFast = true),
    MALFORMED_BODY(failFast = true),
    OTHER(failFast = true)
}
