/*
 * Builds a checked ssh setup before connecting: create rejects a missing or invalid executable
 * before anything else, then dumps the effective ssh config for this connection with that
 * executable. The parsed dump supplies identity files, identity agent and connect timeout. The raw
 * dump feeds conflict detection, and key resolution combines the parsed values with the
 * connection's system-agent flag.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshExecutableException
import com.jetbrains.app.daemon.openssh.SshExecutableMissingException
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.ssh.SshError

data class ValidatedSshConfig(
    val executablePath: String,
    val connectionInfo: ConnectionInfo,
    val resolvedKeys: ResolvedKeys,
    val sshAgentConflict: SshError.SshAgentConflict?,
) {
    companion object {
        suspend fun create(
            executablePath: String?,
            connectionInfo: ConnectionInfo,
            validator: SshExecutableValidator,
            configDumper: SshConfigDumper,
            keyResolver: SshKeyResolver,
            conflictDetector: SshAgentConflictDetector,
            sshListeners: List<SshListener>
        ) : ValidatedSshConfig {
            val executable = executablePath
                ?: throw SshExecutableMissingException()
            // Only a Failure result rejects the executable; any other result lets creation
            // continue.
            if (validator.validate(executable) is SshExecutableValidator.Result.Failure) {
                throw SshExecutableException(executable)
            }
            val sshConfig = configDumper.dumpConfig(executable, connectionInfo)
            val parser = SshConfigParser(sshConfig)
            val identityFiles = parser.identityFiles
            val identityAgent = parser.identityAgent
            // The dumped ssh config already sets a connect timeout, so ours is dropped
            val fixedConnectionInfo = if (parser.connectTimeout != null) {
                connectionInfo.copy(connectionTimeoutMillis = null)
            } else connectionInfo
            // Conflict detection and key resolution receive the original connectionInfo, not the
            // copy with its timeout cleared.
            val conflict = conflictDetector.detectConflict(sshConfig, connectionInfo)
            val useSystemAgent = connectionInfo.shouldUseSystemSshAgent
            val resolvedKeys = keyResolver.resolveKeys(identityFiles, connectionInfo, useSystemAgent, identityAgent, sshListeners)

            return ValidatedSshConfig(executable, fixedConnectionInfo, resolvedKeys, conflict)
        }
    }
}
