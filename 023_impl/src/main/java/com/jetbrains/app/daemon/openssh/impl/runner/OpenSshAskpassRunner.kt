package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("ssh-askpass")
