package com.jetbrains.app.daemon.openssh.impl.runner

data class ResolvedKeys(
  /**
   * Identity files parsed from the involved `config` files.
   */
  private val identityFiles: List<String>,
  /**
   * Keys passed on the `ssh` command line.
   */
  val keysForCommandLine: List<String>,
  /**
   * Keys added to `ssh-agent` by `ssh-add`.
   */
  private val keysAddedToAgent: List<String>,
  val unreadableKeys: List<String> = emptyList(),
)
