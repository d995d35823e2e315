package com.jetbrains.app.daemon.ssh.deploy

interface SshDeployLoggingCallbacks {
  /** The prefix of the log messages that repeat the remote side's plain output lines. */
  fun getLogMessagePrefix(environmentId: String, className: String): String
}
