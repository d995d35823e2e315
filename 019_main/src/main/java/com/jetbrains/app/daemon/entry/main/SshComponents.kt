package com.jetbrains.app.daemon.entry.main

// [E] issue 6 joins these back:
// import com.jetbrains.app.daemon.endpoints.ssh.server.SshProcessTracker
// import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService

internal data class SshComponents(
    val sshConnectionService: SshConnectionService,
    // [E] issue 6 joins these back:
    // val sshProcessTracker: SshProcessTracker,
    // val sshPromptHandlerRegistry: WebSocketPromptHandlerRegistry,
    val askpassHandler: AskpassHandler,
)
