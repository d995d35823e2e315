/*
 * Captures one daemon launch: the command that was run, its exit code, and the captured stdout and
 * stderr lines. It is a plain class with hand-written equality over all four fields.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.shared.DaemonExitCode

class DaemonLaunchResult(
    val command: String,
    val exitCode: DaemonExitCode,
    val stdout: List<String>,
    val stderr: List<String>
) {
    override fun equals(other: Any?): Boolean =
        this === other
                || other is DaemonLaunchResult
                && command == other.command
                && exitCode == other.exitCode
                && stdout == other.stdout
                && stderr == other.stderr

    /**
     * Combines the same four fields as equals with the usual multiply-by-31 scheme, so equal
     * objects always have equal hashes.
     */
    override fun hashCode(): Int {
        var result = command.hashCode()
        result = 31 * result + exitCode.hashCode()
        result = 31 * result + stdout.hashCode()
        result = 31 * result + stderr.hashCode()
        return result
    }
}
