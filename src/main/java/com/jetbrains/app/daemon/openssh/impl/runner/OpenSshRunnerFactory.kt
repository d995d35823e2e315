/*
 * Declares how a runner is built from a validated config, OpenSSH settings and listeners.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.OpenSshConfig

interface OpenSshRunnerFactory {
  fun create(
    validatedConfig: ValidatedSshConfig,
    openSshConfig: OpenSshConfig,
    sshListeners: List<SshListener>,
  ): OpenSshRunner
}
