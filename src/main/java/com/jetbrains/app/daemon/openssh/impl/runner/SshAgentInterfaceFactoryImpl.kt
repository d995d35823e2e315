/*
 * Default factory: each create call passes its three arguments, unchanged and in order, to a new
 * CliSshAgentInterface.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import kotlinx.coroutines.CoroutineScope

internal class SshAgentInterfaceFactoryImpl : SshAgentInterfaceFactory {
  override fun create(
    initialEnvironment: Map<String, String>,
    sshListeners: List<SshListener>,
    scope: CoroutineScope,
  ): SshAgentInterface {
    return CliSshAgentInterface(
      initialEnvironment,
      sshListeners,
      scope,
    )
  }
}
