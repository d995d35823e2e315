package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

internal val LOG = Logger.tag("DaemonRemDevWsApiServerImpl")
