package com.jetbrains.app.daemon.openssh.impl.runner

internal class CliSshAgentInterfaceAddToAgentErrorOutputClosure2x1x1(
    private val buffer: StringBuilder,
) : suspend (String) -> Unit {
    override suspend fun invoke(line: String) {
        buffer.appendLine(line)
    }
}
