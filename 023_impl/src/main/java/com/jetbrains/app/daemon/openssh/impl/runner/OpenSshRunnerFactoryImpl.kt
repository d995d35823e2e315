package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import kotlinx.coroutines.CoroutineScope

class OpenSshRunnerFactoryImpl(
  private val commandBuilder: SshCommandBuilder,
  private val portAllocator: DynamicPortAllocator,
  private val validator: SshExecutableValidator,
  private val appScope: CoroutineScope,
) : OpenSshRunnerFactory {
  override fun create(
    validatedConfig: ValidatedSshConfig,
    openSshConfig: OpenSshConfig,
    sshListeners: List<SshListener>,
  ): OpenSshRunner {
    return OpenSshAskpassRunner(
      validatedConfig = validatedConfig,
      validator = validator,
      openSshConfig = openSshConfig,
      commandBuilder = commandBuilder,
      portAllocator = portAllocator,
      sshListeners = sshListeners,
      appScope = appScope,
    )
  }
}
