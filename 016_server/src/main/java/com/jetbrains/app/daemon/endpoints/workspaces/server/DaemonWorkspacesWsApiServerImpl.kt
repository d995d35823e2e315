package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("DaemonWorkspacesWsApiServer")
