/*
 * Creates an SshAgentInterface from an environment, a list of listeners and a coroutine scope.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import kotlinx.coroutines.CoroutineScope

internal interface SshAgentInterfaceFactory {
  fun create(
    initialEnvironment: Map<String, String>,
    sshListeners: List<SshListener>,
    scope: CoroutineScope,
  ): SshAgentInterface
}
