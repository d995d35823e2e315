package com.jetbrains.app.daemon.openssh.impl.runner

import java.nio.file.Path

/**
 * Abstraction for ssh-agent operations.
 */
internal interface SshAgentInterface {

  /**
   * Checks if the given key is already in the agent.
   *
   * @param keyPath full path to the key file
   * @return true if the key is in the agent, false otherwise
   */
  suspend fun isInAgent(keyPath: Path): Boolean

  /**
   * Adds a single key to the agent.
   *
   * @param context operation context
   * @param keyPath full path to the key file
   * @return [SshAddResult] indicating the status and optional error
   */
  suspend fun addToAgent(context: SshAddContext, keyPath: Path): SshAddResult
}
