/*
 * Keeps the SSH connection service, both SSH registries and the ijent connection service as
 * private fields; DaemonIjentApiServer declares no members, so this class implements nothing.
 */
package com.jetbrains.app.daemon.endpoints.ijent.server

import com.jetbrains.app.daemon.endpoints.ssh.server.SshConnectionRegistry
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.ijent.IjentConnectionService
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService

class DaemonIjentApiServerImpl(
    private val sshConnectionService: SshConnectionService,
    private val promptHandlerRegistry: WebSocketPromptHandlerRegistry,
    private val connectionRegistry: SshConnectionRegistry,
    private val ijentConnectionService: IjentConnectionService,
) : DaemonIjentApiServer
