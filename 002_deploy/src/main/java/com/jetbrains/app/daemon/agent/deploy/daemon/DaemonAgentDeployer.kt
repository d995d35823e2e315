package com.jetbrains.app.daemon.agent.deploy.daemon

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

val LOG: Logger = Logger.tag("DaemonAgentDeployer")
