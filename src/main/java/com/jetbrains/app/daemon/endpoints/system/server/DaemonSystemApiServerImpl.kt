/*
 * Answers the status request by building a fresh DaemonStatus on each call from this process's
 * pid, the daemon's current version string and the current process token.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.system.shared.model.DaemonStatus
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.logger.LogbackLoggerService
import com.jetbrains.app.daemon.os.process.token.currentPid
import com.jetbrains.app.daemon.os.process.token.currentProcessToken

class DaemonSystemApiServerImpl(private val loggerService: LogbackLoggerService) : DaemonSystemApiServer {
    override suspend fun status(): DaemonStatus = DaemonStatus(currentPid, DaemonVersion.CURRENT_STRING, currentProcessToken)
}
