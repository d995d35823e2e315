/*
 * Wraps one validated SSH configuration as a connection that runs remote commands through an
 * OpenSSH runner. executeCommand packs its arguments into an Execute command. The private helper
 * then creates the process on the IO dispatcher and attaches optional output dumping. It also
 * starts a background coroutine in the given scope that forwards process events to the optional
 * event handler. The runner is built on first use, and withConfig yields a separate connection
 * with its own runner.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshCommand
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunner
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactory
import com.jetbrains.app.daemon.openssh.impl.runner.SshListener
import com.jetbrains.app.daemon.openssh.impl.runner.ValidatedSshConfig
import com.jetbrains.app.ssh.SshConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OpenSshConnection(
  final override val sshConnectionId: SshConnectionId,
  private val validatedConfig: ValidatedSshConfig,
  private val openSshFactory: OpenSshRunnerFactory,
  private val sshOutputDump: SshOutputDumpImpl?,
  private val openSshConfig: OpenSshConfig,
  private val promptHandler: SshPromptHandler,
  private val sshListeners: List<SshListener>,
  private val eventHandler: ToolboxSshEventHandler?,
  private val scope: CoroutineScope,
) : SshConnection {

  /**
   * Reusable only when key resolution reported no unreadable keys.
   */
  val isReusable: Boolean
    get() = validatedConfig.resolvedKeys.unreadableKeys.isEmpty()

  /**
   * Created on the first command rather than at construction, using this instance's openSshConfig
   * and listeners.
   */
  private val runner: OpenSshRunner by lazy { openSshFactory.create(validatedConfig, openSshConfig, sshListeners) }

  /**
   * The copy shares id, validated config, factory, listeners and scope, but builds its own runner
   * lazily, so the new config and prompt handler govern its commands.
   */
  fun withConfig(config: OpenSshConfig, promptHandler: SshPromptHandler): OpenSshConnection =
    OpenSshConnection(
      sshConnectionId,
      validatedConfig,
      openSshFactory,
      sshOutputDump,
      config,
      promptHandler,
      sshListeners,
      eventHandler,
      scope,
    )

  private suspend fun executeWithLogAndAuthentication(command: OpenSshCommand): OpenSshProcess =
    withContext(Dispatchers.IO) {
      val process = runner.createProcess(command)
      // Skipped when no dump is configured; the filter is read from this instance's openSshConfig.
      sshOutputDump?.dumpOutput(sshConnectionId, process, openSshConfig.sshOutputDumpFilter)
      // Forward the process events to the event handler in the background
      scope.launch {
        // Collection runs in the connection's scope rather than inside withContext, so the process
        // is returned at once; with a null handler the events are still collected and dropped.
        process.events.collect { eventHandler?.handle(process, it) }
      }
      process
    }

  override suspend fun executeCommand(
    command: Array<String>,
    redirectStderrToStdout: Boolean,
    allocateDynamicProxy: Boolean,
    allocatePty: Boolean,
  ): OpenSshProcess =
    OpenSshCommand.Execute(
      command.toList(),
      allocatePty,
      allocateDynamicProxy,
      redirectStderrToStdout,
      promptHandler,
    ).let { executeWithLogAndAuthentication(it) }
}
