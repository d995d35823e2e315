/*
 * Builds OpenSshConnection instances from a ConnectionInfo. connect derives an id and picks the
 * ssh executable. It then decides whether the built-in askpass service or a caller-supplied
 * askpass executable is used, and merges the askpass environment. It validates everything through
 * ValidatedSshConfig.create with the injected helpers. Finally it wraps the result, adding the
 * built-in listener and event handler only for built-in askpass. The shared scope, cache directory
 * and authentication manager reach every connection it creates.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactory
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentConflictDetector
import com.jetbrains.app.daemon.openssh.impl.runner.SshConfigDumper
import com.jetbrains.app.daemon.openssh.impl.runner.SshKeyResolver
import com.jetbrains.app.daemon.openssh.impl.runner.ValidatedSshConfig
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

class OpenSshConnectionServiceImpl(
  private val authenticationManager: SshAuthenticationManager,
  private val openSshFactory: OpenSshRunnerFactory,
  private val askpassServiceInfo: AskpassServiceInfo,
  private val sshCacheDir: Path,
  private val sshOutputDump: SshOutputDumpImpl?,
  private val commonOpenSshPathsProvider: CommonOpenSshPathsProvider,
  private val sshExecutableValidator: SshExecutableValidator,
  private val sshConfigDumper: SshConfigDumper,
  private val sshKeyResolver: SshKeyResolver,
  private val sshAgentConflictDetector: SshAgentConflictDetector,
  private val scope: CoroutineScope,
) : SshConnectionService {

  /**
   * Joins user, host and port into a readable prefix and appends the ConnectionInfo hash. For
   * example, user "dev", host "h" and port 2222 give "dev@h:2222#" followed by the hash; a missing
   * user or port is simply left out.
   */
  private fun generateId(connectionInfo: ConnectionInfo): SshConnectionId {
    val address =
      if (connectionInfo.userName != null) {
        "${connectionInfo.userName}@${connectionInfo.host}"
      } else connectionInfo.host
    val addressWithPort =
      if (connectionInfo.port != null) {
        "$address:${connectionInfo.port}"
      } else address
    return SshConnectionId("$addressWithPort#${connectionInfo.hashCode()}")
  }

  override suspend fun connect(
    openSshConfig: OpenSshConfig,
    promptHandler: SshPromptHandler,
    connectionInfo: ConnectionInfo,
  ): OpenSshConnection {
    val id = generateId(connectionInfo)

    // A caller-supplied executable path wins; otherwise the recommended default is used, which may
    // itself be null.
    val sshClientPath =
      connectionInfo.sshExecutablePath
        ?: commonOpenSshPathsProvider.getDefaultRecommendedExecutable()?.location

    // With a caller-provided askpass executable, the built-in listener and event handler are not attached
    val askpassExecutableEnabled = connectionInfo.askpassExecutablePath != null
    val sshListener =
      if (askpassExecutableEnabled.not())
        ToolboxSshListenerImpl(id, authenticationManager, sshCacheDir)
      else null
    // Always created, but handed only to validation, not to the connection's runner listeners.
    val toolboxSshAddResultListener =
      SshAddResultSshListenerImpl(
        connectionInfo,
        id,
        authenticationManager,
        promptHandler,
        sshCacheDir,
      )

    val askpassEnvironment =
      if (askpassExecutableEnabled) {
        emptyMap()
      } else askpassServiceInfo.environment
    // The caller's askpass path is kept if set, otherwise the service's path is used. The
    // service's environment entries are added only in that case, and on duplicate keys they
    // replace the caller's values because Map plus keeps the right-hand entry.
    val validatedConnectionInfo =
      connectionInfo.copy(
        askpassExecutablePath =
          connectionInfo.askpassExecutablePath ?: askpassServiceInfo.askpassExecutablePath,
        environment = connectionInfo.environment + askpassEnvironment,
      )

    val validatedConfig =
      ValidatedSshConfig.create(
        sshClientPath,
        validatedConnectionInfo,
        validator = sshExecutableValidator,
        configDumper = sshConfigDumper,
        keyResolver = sshKeyResolver,
        conflictDetector = sshAgentConflictDetector,
        sshListeners = listOf(toolboxSshAddResultListener),
      )

    // The built-in listener becomes the only runner listener, or there is none with a
    // caller-supplied askpass, since listOfNotNull drops the null.
    return OpenSshConnection(
      id,
      validatedConfig,
      openSshFactory,
      sshOutputDump,
      openSshConfig,
      promptHandler,
      listOfNotNull(sshListener),
      eventHandler =
        if (askpassExecutableEnabled.not()) {
          ToolboxSshEventHandler(id, connectionInfo, authenticationManager)
        } else {
          null
        },
      scope = scope,
    )
  }
}
