/*
 * Defines a line-by-line transform for dumped SSH output, with a pass-through default.
 */
package com.jetbrains.app.daemon.openssh

interface SshOutputDumpFilter {
  fun process(line: String): String

  /**
   * The companion is itself the filter, so `SshOutputDumpFilter` works as the no-op instance.
   */
  companion object NoOp : SshOutputDumpFilter {
    override fun process(line: String): String = line
  }
}
