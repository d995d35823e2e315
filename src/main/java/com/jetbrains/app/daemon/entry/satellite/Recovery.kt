package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.entry.main.daemonStartupTimeout
import com.jetbrains.app.daemon.entry.main.runtime.DaemonProcess
import com.jetbrains.app.daemon.entry.main.runtime.findDaemonProcessSafe
import com.jetbrains.app.daemon.entry.main.runtime.StartupPhase
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.toKotlinInstant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private val LOG = Logger.tag("recovery")

internal suspend fun killSafe(process: DaemonProcess) {
    try {
        LOG.warn("Killing main process: ${process.info}")
        kill(process.handle)
    } catch (e: Throwable) {
        // Cancellation is rethrown; any other failure is only logged.
        currentCoroutineContext().ensureActive()
        LOG.warn("Cannot kill main process: ${process.info}", e)
    }
}

internal fun findUnresponsiveMainProcessToKill(): DaemonProcess? {
    val mainProcess = findDaemonProcessSafe() ?: run {
        LOG.debug("Cannot find main process")
        return null // if main process does not exist anymore, no need to do anything
    }
    if (mainProcess.info.phase == StartupPhase.SERVER_RESTARTING) {
        LOG.debug("Main process is restarting, not killing while it does not respond: ${mainProcess.info}")
        return null
    }
    if (mainProcess.info.phase == StartupPhase.SERVER_STARTED) {
        LOG.warn("Main process server started but does not respond: ${mainProcess.info}")
        return mainProcess // kill the process that server started, but does not respond
    }
    if (mainProcess.info.age > daemonStartupTimeout) {
        LOG.warn("Main process did not become responsive in ${daemonStartupTimeout}: ${mainProcess.info}")
        return mainProcess // server is not started for long, time to kill the process
    }
    val osProcessAge = mainProcess.handle.age() // can be null sometimes
    if (osProcessAge != null && osProcessAge > daemonStartupTimeout) {
        LOG.warn("Main process is frozen and did not become responsive in $daemonStartupTimeout (OS process age $osProcessAge): ${mainProcess.info}")
        return mainProcess // server process is too old, it is frozen - time to kill it
    }
    return null
}

private fun ProcessHandle.age(): Duration? = info().startInstant().getOrNull()?.let { Clock.System.now() - it.toKotlinInstant() }
