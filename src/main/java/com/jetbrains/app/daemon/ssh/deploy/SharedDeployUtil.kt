package com.jetbrains.app.daemon.ssh.deploy

object SharedDeployUtil {
  /** The text after [prefix] when the line starts with it, else null. */
  fun extractJsonPayload(line: String, prefix: String): String? =
    if (line.startsWith(prefix)) line.substring(prefix.length).trim() else null

  fun getHostNewLine(isWindowsHost: Boolean): String = if (isWindowsHost) "\r\n" else "\n"
}
