/*
 * Checks whether a given executable is a usable OpenSSH client by running it with -V and
 * classifying the version text it prints.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshExecutableType
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private val LOG = Logger.tag("SshExecutableValidatorImpl")

internal class SshExecutableValidatorImpl : SshExecutableValidator {
  // Failing to start, a non-zero exit, version text without OpenSSH, or any other exception each
  // yields Failure instead of propagating.
  override fun validate(executable: String): SshExecutableValidator.Result {
    LOG.debug("Testing OpenSSH client in path: $executable")

    try {
      val process = try {
        ProcessBuilder(executable, "-V")
          .start()
      }
      catch (e: IOException) {
        LOG.debug("Starting $executable failed: ${e.message}")
        return SshExecutableValidator.Result.Failure
      }

      val result = try {
        // Waits at most five seconds; on timeout the process is destroyed and the rethrown
        // exception lands in the outer catch as Failure.
        process.onExit().get(5, TimeUnit.SECONDS)
      }
      catch (e: TimeoutException) {
        process.destroy()
        throw e
      }
      if (result.exitValue() != 0) {
        return SshExecutableValidator.Result.Failure
      }
      // ssh -V prints its version to stderr
      val versionInfo = result.errorStream.readAllBytes().toString(Charsets.UTF_8).trim()
      // Standard output is read only for the debug log; the result depends on stderr alone.
      val standardOutput = result.inputStream.readAllBytes().toString(Charsets.UTF_8).trim()
      LOG.debug("STDERR: $versionInfo")
      LOG.debug("STDOUT: $standardOutput")
      // The Windows marker is checked first because that text also contains OpenSSH and would
      // otherwise match the generic branch.
      return if (versionInfo.contains("OpenSSH_for_Windows")) {
        SshExecutableValidator.Result.Success(SshExecutableType.OPENSSH_WINDOWS, versionInfo)
      } else if (versionInfo.contains("OpenSSH")) {
        SshExecutableValidator.Result.Success(SshExecutableType.OPENSSH, versionInfo)
      } else {
        SshExecutableValidator.Result.Failure
      }
    }
    catch (e:Exception) {
      LOG.debug("Testing $executable failed", e)
      return SshExecutableValidator.Result.Failure
    }
  }
}
