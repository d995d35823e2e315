/*
 * Bundles the SSH services built by initializeSsh so they can be passed around as one immutable
 * value.
 */
package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.endpoints.ssh.server.SshProcessTracker
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService

/**
 * As a data class it gets equality and copy over these four fields.
 */
internal data class SshComponents(
    val sshConnectionService: SshConnectionService,
    val sshProcessTracker: SshProcessTracker,
    val sshPromptHandlerRegistry: WebSocketPromptHandlerRegistry,
    val askpassHandler: AskpassHandler,
)
