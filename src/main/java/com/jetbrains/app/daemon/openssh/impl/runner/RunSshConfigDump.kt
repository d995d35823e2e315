/*
 * Builds an ssh config-dump command and its environment from the connection info through the
 * dumper's command builder, starts the process, and returns its stdout lines. Collecting stdout,
 * stderr and the exit code must finish within 15 seconds, or withTimeout cancels with a timeout
 * exception. A non-zero exit is logged and thrown as SshConfigDumpException carrying the command,
 * the error output and the output.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshConfigDumpException
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

private val LOG = Logger.tag("daemon-ssh")

internal class RunSshConfigDump(
    private val connectionInfo: ConnectionInfo,
    private val dumper: SshConfigDumperImpl,
    private val sshExecutable: String
) : suspend (CoroutineScope) -> List<String> {

    override suspend fun invoke(scope: CoroutineScope): List<String> {
        // A connection with no private key list passes an empty list, so the command builder
        // always gets a list.
        val identityKeys = connectionInfo.privateKeyPaths.orEmpty()

        val command = dumper.commandBuilder.buildConfigDumpCommand(
            sshExecutable = sshExecutable,
            connectionInfo = connectionInfo,
            identityKeys = identityKeys
        )

        val process = ProcessBuilder().apply {
            val environmentVariables = dumper.commandBuilder.buildEnvironment(
                connectionInfo = connectionInfo,
                additionalEnv = emptyMap()
            )

            command(*command)
            environment().putAll(environmentVariables)
        }.start()

        // Collects stdout, stderr and the exit code of the process
        val (output, errors, exitCode) = withTimeout(15.seconds, CollectConfigDumpOutput(process))

        if (exitCode != 0) {
            // The destination in the message is "user@host", or just the host when there is no
            // user name; for example, user "dev" and host "box" give "dev@box".
            val connectionDestination = connectionInfo.userName
                ?.let { "$it@${connectionInfo.host}" }
                ?: connectionInfo.host

            val errorMessage = """
        |SSH configuration dump for '$connectionDestination' failed with exit code $exitCode
        |Command: ${command.joinToString(" ")}
        |Error output:
        |${errors.joinToString("\n")}
        |Output:
        |${output.joinToString("\n")}
      """.trimMargin()

            LOG.warn(errorMessage)
            throw SshConfigDumpException(errorMessage)
        }

        return output
    }
}
