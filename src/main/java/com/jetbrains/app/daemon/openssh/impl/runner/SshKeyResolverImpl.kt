/*
 * Picks the SSH identity files for a connection and decides which go on the ssh command line and
 * which go into an agent. resolveKeys expands `~`, drops missing paths and duplicates, and sets
 * aside keys the privacy probe denies. If agent use is off or no agent socket is found, all
 * readable keys go to the command line. Otherwise addKeysToAgent offers them to ssh-add, and only
 * the keys it could not add stay on the command line.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("daemon-ssh")

internal class SshKeyResolverImpl(
  private val sshAgentInterfaceFactory: SshAgentInterfaceFactory,
  private val commandBuilder: SshCommandBuilder,
  private val scope: CoroutineScope,
  private val sshAuthSockProvider: SshAuthSockProvider = EnvironmentSshAuthSockProvider(),
  private val keyAccessProbe: SshKeyAccessProbe = SshKeyAccessProbe.NO_OP,
) : SshKeyResolver {

  override suspend fun resolveKeys(
    identityFiles: List<String>,
    connectionInfo: ConnectionInfo,
    shouldUseAgent: Boolean,
    identityAgentPath: String?,
    sshListeners: List<SshListener>,
  ): ResolvedKeys {
    // ssh -G prints the default identity files with `~` unexpanded
    val home = System.getProperty("user.home")
    // Only a bare `~` or a `~/` prefix is expanded; for example, with home `/home/u`,
    // `~/.ssh/id_ed25519` becomes `/home/u/.ssh/id_ed25519`, while `~other/key` is kept as
    // written. distinct runs after expansion, so a tilde path and its absolute form count as one
    // key.
    val keys = identityFiles.map { if (it == "~" || it.startsWith("~/")) home + it.substring(1) else it }.filter { keyPath ->
      if (!Files.exists(Path.of(keyPath))) {
        LOG.warn("Key at path '$keyPath' doesn't exist and will be ignored")
        return@filter false
      }

      true
    }.distinct()

    // The probe runs on the IO dispatcher, off the caller's thread; partition puts the keys the
    // probe flags first, so `inaccessible` holds those and `accessible` the rest, each in input
    // order.
    val (inaccessible, accessible) = withContext(Dispatchers.IO) {
      keys.partition { keyAccessProbe.isDeniedByPrivacyProtection(Path.of(it)) }
    }

    for (key in inaccessible) {
      LOG.warn(
        "The OS privacy protection denies the read of the key at path '$key'. " +
          "The key will be ignored"
      )
    }

    val agentSock = getAgentSockPath(connectionInfo, identityAgentPath)
    val agentExists = agentSock != null

    if (!shouldUseAgent || !agentExists) {
      LOG.info("SSH agent not used - all keys will be passed explicitly")
      // With no agent, identityFiles and keysForCommandLine are the same list and no key is
      // reported as added to an agent.
      return ResolvedKeys(accessible, accessible, emptyList(), inaccessible)
    }

    // addKeysToAgent leaves unreadableKeys unset, so the denied keys are attached here.
    return addKeysToAgent(
      accessible,
      connectionInfo,
      agentSock,
      sshListeners,
    ).copy(unreadableKeys = inaccessible)
  }

  private fun getAgentSockPath(
    connectionInfo: ConnectionInfo,
    identityAgentPath: String?,
  ): String? = connectionInfo.environment["SSH_AUTH_SOCK"] ?: identityAgentPath
                                                ?: sshAuthSockProvider.get()

  private suspend fun addKeysToAgent(
    keys: List<String>,
    connectionInfo: ConnectionInfo,
    identityAgentPath: String,
    listeners: List<SshListener>,
  ): ResolvedKeys {
    val sshAuthSockEnv = mapOf("SSH_AUTH_SOCK" to identityAgentPath)
    val environment = commandBuilder.buildEnvironment(connectionInfo, sshAuthSockEnv)
    val agent = sshAgentInterfaceFactory.create(environment, listeners, scope)
    val sshAddService = SshAddService(agent, listeners)
    val agentKeysNotAdded = sshAddService.addKeysToAgent(keys)
    // Keys that ssh-add did not report as failed are counted as added, in the order of `keys`.
    val agentKeysAdded = keys.filter { it !in agentKeysNotAdded }
    LOG.info("Keys added to agent: ${agentKeysAdded.size}, keys for CLI: ${agentKeysNotAdded.size}")
    return ResolvedKeys(
      identityFiles = keys,
      keysForCommandLine = agentKeysNotAdded,
      keysAddedToAgent = agentKeysAdded,
    )
  }
}
