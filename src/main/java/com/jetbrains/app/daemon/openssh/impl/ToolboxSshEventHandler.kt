/*
 * Passes SSH authentication events from an OpenSSH process to the authentication manager. Each
 * call is keyed by the process id, so each process has its own session. A start event opens the
 * session with the process's prompt handler and the connection's password setting. Method events
 * register methods on that session, success closes it, and failures and askpass requests are
 * reported against it.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("daemon-ssh")

class ToolboxSshEventHandler(
    private val id: SshConnectionId,
    private val connectionInfo: ConnectionInfo,
    private val authenticationManager: SshAuthenticationManager,
) {

    suspend fun handle(
        sshProcess: OpenSshProcess,
        event: SshEvent,
    ) {
        // Singleton events are matched by equality and data-carrying events (host, user, method)
        // by type. Any event not listed here falls through with no action.
        when {
            event == SshEvent.AuthenticationFailed -> {
                LOG.info("Authentication failed for connection: $id.")
                authenticationManager.reportError(sshProcess.id, "Authentication failed")
            }

            event is SshEvent.AuthenticationStarted -> {
                LOG.info("Authentication started for host: ${event.host} as user: ${event.user}")
                // The session is keyed by the process id, with the connection id stored alongside
                // it.
                authenticationManager.createSession(
                    sshProcess.id,
                    id,
                    sshProcess.promptHandler,
                    connectionInfo.shouldAskForPassword
                )
            }

            event is SshEvent.AuthenticationMethodStarted -> {
                LOG.info("Authentication method started: ${event.method}")
                authenticationManager.registerAuthMethod(sshProcess.id, event.method)
            }

            event == SshEvent.AuthenticationFinished -> {
                LOG.info("Authentication succeeded for connection: $id")
                authenticationManager.closeSession(sshProcess.id)
            }

            event == SshEvent.AskpassRequested -> {
                authenticationManager.reportAskpassRequest(sshProcess.id)
            }
        }
    }
}
