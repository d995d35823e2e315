package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

internal val LOG = Logger.tag("SshOutputDumpImpl")

internal const val filesCountLimit = 60
