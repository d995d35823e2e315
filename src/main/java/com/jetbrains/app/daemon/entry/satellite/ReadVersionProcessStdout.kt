package com.jetbrains.app.daemon.entry.satellite

import kotlinx.coroutines.CoroutineScope

// Reads the whole stdout of the `--version` process.
internal class ReadVersionProcessStdout(
    private val process: Process,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = process.inputStream.bufferedReader().readText()
}
