/*
 * Implements the runner factory by combining per-call inputs with collaborators that are fixed
 * when the factory is constructed, and returns an askpass-based runner on each call.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import kotlinx.coroutines.CoroutineScope

class OpenSshRunnerFactoryImpl(
  private val commandBuilder: SshCommandBuilder,
  private val portAllocator: DynamicPortAllocator,
  private val sshExecutableValidator: SshExecutableValidator,
  private val scope: CoroutineScope,
) : OpenSshRunnerFactory {
  override fun create(
    validatedConfig: ValidatedSshConfig,
    openSshConfig: OpenSshConfig,
    sshListeners: List<SshListener>,
  ): OpenSshRunner {
    // Each call makes a new runner, but the same builder, allocator, validator and scope instances
    // are shared by every runner this factory creates.
    return OpenSshAskpassRunner(
      validatedConfig = validatedConfig,
      executableValidator = sshExecutableValidator,
      openSshConfig = openSshConfig,
      commandBuilder = commandBuilder,
      portAllocator = portAllocator,
      sshListeners = sshListeners,
      scope = scope,
    )
  }
}
