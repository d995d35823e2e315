package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.client.DaemonProcessInfo
import com.jetbrains.app.daemon.shared.StatusCheck
import com.jetbrains.app.daemon.shared.launcher.DaemonLauncherOutput
import com.jetbrains.app.logger.Logger
import kotlinx.serialization.json.Json

internal val clientJson: Json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}

internal fun composeEventReporter(daemonLogger: Logger, reporter: DaemonEventReporter, eventReporters: List<DaemonEventReporter>): DaemonEventReporter =
    if (eventReporters.isEmpty()) reporter else CompositeDaemonEventReporter(listOf(reporter) + eventReporters, daemonLogger)

internal fun launcherOutput(launchResult: DaemonLaunchResult): DaemonLauncherOutput = clientJson.decodeFromString(DaemonLauncherOutput.serializer(), launchResult.stdout.joinToString(""))

internal fun StatusCheck.Ok.toProcessInfo(socketPath: String): DaemonProcessInfo = DaemonProcessInfo(pid, processToken, version, socketPath)
