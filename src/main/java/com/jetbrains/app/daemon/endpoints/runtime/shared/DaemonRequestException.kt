package com.jetbrains.app.daemon.endpoints.runtime.shared

/** A daemon API call failed: with the answer's [status] and [body], or with no answer and a [cause]. */
class DaemonRequestException(val status: Int?, val body: String?, cause: Throwable?) :
    Exception(if (status != null) "Daemon request failed: $status $body" else "Daemon request failed: $cause", cause)
