/*
 * Appends each received line plus a newline to the shared StringBuilder.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

internal class AppendLineToBuffer(
    private val buffer: StringBuilder,
) : suspend (String) -> Unit {
    override suspend fun invoke(line: String) {
        buffer.appendLine(line)
    }
}
