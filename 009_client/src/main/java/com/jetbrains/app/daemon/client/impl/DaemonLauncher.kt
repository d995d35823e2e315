package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.DaemonLaunchResult
import java.nio.file.Path

interface DaemonLauncher {
    suspend fun launch(name: String, workDir: Path, args: Array<String>): DaemonLaunchResult
}
