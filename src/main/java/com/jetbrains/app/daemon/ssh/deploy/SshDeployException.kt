package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.ssh.SshError

sealed class SshDeployException(message: String) : Exception(message) {
  /** A file could not be written on the remote host. */
  class UploadError : SshDeployException("Upload to the remote host failed")

  /** The remote host runs the deploy script in PowerShell Core, which the Windows script does not support. */
  class PowershellCoreNotSupported : SshDeployException("PowerShell Core is not supported")

  /** The deploy process ended without a result. */
  class ProcessFailed(val sshErrors: List<SshError>, val exitCode: Int?) :
    SshDeployException("Deploy process exited with code $exitCode, errors: $sshErrors")
}

/** The deploy script asks to be run again from the start. */
class ShouldRedeployException : Exception("The deploy script asked for a redeploy")
