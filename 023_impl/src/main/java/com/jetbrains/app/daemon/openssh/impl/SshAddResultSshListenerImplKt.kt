package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

internal val LOG = Logger.tag("daemon-ssh")
