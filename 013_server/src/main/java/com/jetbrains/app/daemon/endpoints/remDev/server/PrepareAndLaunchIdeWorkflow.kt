package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("PrepareAndLaunchIdeWorkflow")
private const val NEW_FLOW_BASELINE = 262
private const val STOP_TIMEOUT_SECONDS = 30L
private const val SERVER_MODE_COMMAND = "serverMode"
private const val IJ_LIGHT_HOST_COMMAND = "ijLightHost"
