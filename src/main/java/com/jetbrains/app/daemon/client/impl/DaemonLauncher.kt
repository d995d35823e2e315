/*
 * Abstracts running a daemon executable, so DaemonClientImpl can take a launcher other than
 * DaemonLauncherImpl.
 */
package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.DaemonLaunchResult
import java.nio.file.Path

interface DaemonLauncher {
    suspend fun launch(debugPrefix: String, executable: Path, arguments: Array<String>): DaemonLaunchResult
}
