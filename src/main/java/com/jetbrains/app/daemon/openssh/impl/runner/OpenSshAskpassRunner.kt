/*
 * Starts ssh processes for execute and local-port-forwarding commands. createProcess checks the
 * configured executable and allocates a loopback port when a dynamic proxy is requested. It then
 * builds the command line, lets every listener prepare a fresh AskpassSshContext, and starts the
 * process with the resulting environment. The port and the listeners are handed back through
 * cleanup. This happens at once if starting fails, or from a background coroutine after the
 * process finishes. cleanup releases the port and calls afterSsh on each listener.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ForwardedPort
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshDefaults
import com.jetbrains.app.daemon.openssh.SshDynamicPortForwardingException
import com.jetbrains.app.daemon.openssh.SshExecutableException
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.network.PortRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.InetAddress

private val LOG = Logger.tag("ssh-askpass")

/**
 * Implementation of [OpenSshRunner] that runs the configured ssh executable as a process.
 */
internal class OpenSshAskpassRunner(
  private val validatedConfig: ValidatedSshConfig,
  private val executableValidator: SshExecutableValidator,
  private val openSshConfig: OpenSshConfig,
  private val commandBuilder: SshCommandBuilder,
  private val portAllocator: DynamicPortAllocator,
  internal val sshListeners: List<SshListener>,
  private val scope: CoroutineScope
) : OpenSshRunner {

  override suspend fun createProcess(command: OpenSshCommand): OpenSshProcess {
    return withContext(Dispatchers.IO) {
      val sshExecutable = validatedConfig.executablePath

      // Only a Failure result stops the run; any other result proceeds.
      if (executableValidator.validate(sshExecutable) is SshExecutableValidator.Result.Failure) {
        throw SshExecutableException(sshExecutable)
      }

      val dynamicPort = allocateDynamicPortIfNeeded(command)
      val cmd = buildCommand(command, sshExecutable, dynamicPort?.port)
      LOG.info("Executing command ${cmd.joinToString(" ")}")
      // Call listeners to gather all required settings
      val context = AskpassSshContext()
      for (listener in sshListeners) {
        listener.beforeSsh(context)
      }
      // Built after the listeners ran, so anything they put into the context environment is passed
      // to buildEnvironment.
      val environment = commandBuilder.buildEnvironment(validatedConfig.connectionInfo, context.environment)

      val builder = ProcessBuilder()
        .command(*cmd)
        .redirectErrorStream(command.redirectStderr)
      builder.environment().putAll(environment)

      val process = try {
        createProcessImpl(command, context.id, cmd, builder, dynamicPort?.port)
      }
      catch (e: Exception) {
        // Release the port and notify listeners if the process could not be created.
        cleanup(dynamicPort, this@OpenSshAskpassRunner, context)
        throw e
      }

      // Runs in the background on the IO dispatcher.
      scope.launch(Dispatchers.IO, block = CleanupAfterSshProcess(process, dynamicPort, this@OpenSshAskpassRunner, context))

      return@withContext process
    }
  }

  /**
   * Allocates a loopback port for dynamic port forwarding
   * when an execution command asks for a dynamic proxy.
   */
  private suspend fun allocateDynamicPortIfNeeded(command: OpenSshCommand): DynamicPortAllocator.Port? {
    // Local port forwarding, and execute commands without withDynamicProxy, get no port.
    if (command !is OpenSshCommand.Execute || !command.withDynamicProxy) {
      return null
    }
    // A configured override range takes precedence over the default range.
    val range = openSshConfig.dynamicForwardingPortRangeOverride.value ?: SshDefaults.defaultDynamicForwardingPortRange
    return try {
      portAllocator.getNextAvailable(InetAddress.getLoopbackAddress(), range)
    }
    catch (e: IllegalStateException) {
      // Only IllegalStateException from the allocator becomes SshDynamicPortForwardingException,
      // carrying the range tried; other exceptions pass through.
      throw SshDynamicPortForwardingException("Failed to acquire port for dynamic port forwarding", range)
    }
  }

  private fun buildCommand(command: OpenSshCommand, sshExecutable: String, dynamicForwardingPort: Int?): Array<String> {
    // Both command kinds pass the same resolved identity keys.
    val identityKeys = validatedConfig.resolvedKeys.keysForCommandLine
    return when (command) {
      is OpenSshCommand.Execute ->
        commandBuilder.buildExecCommand(sshExecutable,
                                        validatedConfig.connectionInfo,
                                        command.command,
                                        identityKeys,
                                        dynamicForwardingPort,
                                        command.allocatePty)

      is OpenSshCommand.ForwardLocalPort -> commandBuilder.buildPortForwardingCommand(
        sshExecutable,
        validatedConfig.connectionInfo,
        identityKeys,
        command.localAddress,
        command.localPort,
        command.remoteLocalAddress,
        command.remotePort
      )
    }
  }

  private fun createProcessImpl(command: OpenSshCommand,
                                sessionId: String,
                                cmd: Array<String>,
                                builder: ProcessBuilder,
                                dynamicPort: Int?): OpenSshProcess {
    // Only a ForwardLocalPort command yields a forwarded pair; execute commands pass an empty
    // list.
    val localForwardingPairs = (command as? OpenSshCommand.ForwardLocalPort)?.let {
      listOf(ForwardedPort(it.localAddress, it.localPort, it.remoteLocalAddress, it.remotePort))
    } ?: emptyList()
    return OpenSshProcess(
      sessionId,
      cmd,
      command.promptHandler,
      dynamicPort,
      localForwardingPairs,
      builder,
      validatedConfig.sshAgentConflict,
      scope,
      validatedConfig.resolvedKeys.unreadableKeys
    )
  }
}

/**
 * Releases the dynamic [port] and tells the listeners of [runner] that the ssh run of [context] is over.
 */
internal suspend fun cleanup(port: DynamicPortAllocator.Port?, runner: OpenSshAskpassRunner, context: SshContext) {
  // A null port, when no dynamic proxy was used, skips the release; listeners are still notified.
  port?.release()
  for (listener in runner.sshListeners) {
    listener.afterSsh(context)
  }
}
