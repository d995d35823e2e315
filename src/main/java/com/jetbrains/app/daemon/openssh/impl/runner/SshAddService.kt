package com.jetbrains.app.daemon.openssh.impl.runner

import java.nio.file.Path
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

internal class SshAddService(
  private val sshAgentInterface: SshAgentInterface,
  private val sshListeners: List<SshListener>,
) {

  /**
   * Adds multiple SSH keys to the agent. Keys that are already in the agent are skipped.
   *
   * @param keyPaths paths to SSH keys to add
   * @return key paths that could not be added (failed or cancelled by the user), as given in [keyPaths]
   */
  suspend fun addKeysToAgent(keyPaths: List<String>): List<String> {
    // Convert to Path only for internal operations
    return keyPaths
      .map { Path.of(it) to it }
      .filterNot { (path, displayName) -> sshAgentInterface.isInAgent(path) || addKeyToAgent(displayName, path) }
      .map { it.second }
  }

  @OptIn(ExperimentalUuidApi::class)
  private suspend fun addKeyToAgent(displayName: String, path: Path): Boolean {
    var shouldAdd = true
    val context = object : SshAddContext {
      override val id = Uuid.random().toString()
      override val keyPath: String = displayName
      override val environment: MutableMap<String, String> = mutableMapOf("TB_ASKPASS_SESSION_ID" to id)
      override fun cancel() {
        shouldAdd = false
      }
    }

    suspend fun afterSshAdd(result: SshAddResult) {
      sshListeners.forEach { it.afterSshAdd(context, result) }
    }

    sshListeners.forEach { it.beforeSshAdd(context) }
    val result = if (shouldAdd) {
      try {
        sshAgentInterface.addToAgent(
          context,
          path,
        )
      }
      catch (e: Exception) {
        afterSshAdd(SshAddResult.Failure(-1, e.message ?: "Unknown error"))
        throw e
      }
    } else {
      SshAddResult.CancelledByUser
    }
    afterSshAdd(result)
    return when (result) {
      SshAddResult.Success -> true
      is SshAddResult.Failure -> false
      SshAddResult.CancelledByUser -> false
    }
  }
}
