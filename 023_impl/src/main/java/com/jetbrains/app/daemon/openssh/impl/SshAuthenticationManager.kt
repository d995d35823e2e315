package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import kotlin.time.Duration.Companion.seconds

private val LOG = Logger.tag("SshAuthenticationManager")

/** Timeout for awaiting a session (30 seconds) */
private val SESSION_AWAIT_TIMEOUT = 30.seconds
