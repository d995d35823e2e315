package com.jetbrains.app.daemon.ssh.deploy

/** Reads the deploy script's own output: its result and any other line. */
interface SshDeployOutputCallbacks<T : Any> {
  suspend fun handleCustomStdoutLine(line: String)

  /** The result the line carries, or null if it carries none. */
  fun tryParseResult(line: String): T?
}
