/*
 * The script is rewritten on every call. The returned environment is empty, so the session id must
 * already be in ssh's environment as TB_ASKPASS_SESSION_ID, or the daemon gets an empty id.
 */
package com.jetbrains.app.daemon.openssh.askpass.daemonImpl

import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.os.Os
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * Writes the askpass script that hands the prompt to `<daemon> sshAskpass <session id> <prompt>`,
 * which asks the running daemon for the answer.
 */
fun daemonBasedAskpassServiceInfo(): AskpassServiceInfo {
  val daemon = DaemonPaths.currentDaemonExecutable.toString()
  val directory = Files.createDirectories(DaemonPaths.cacheDirectory.resolve("askpass"))
  val script = when (Os.current) {
    Os.Windows -> directory.resolve("askpass.cmd").also {
      // %* passes ssh's prompt arguments on as given, while the session id is quoted.
      Files.writeString(it, "@echo off\r\n\"$daemon\" sshAskpass \"%TB_ASKPASS_SESSION_ID%\" %*\r\n")
    }
    Os.Linux, Os.Mac -> directory.resolve("askpass.sh").also {
      // Single quotes keep the path as one shell word, and each ' inside becomes '\'' to close,
      // escape and reopen the quote. For example, /opt/it's/d becomes '/opt/it'\''s/d'.
      val quoted = "'" + daemon.replace("'", "'\\''") + "'"
      // ${'$'} puts a literal $ in the raw string, so the shell, not Kotlin, expands these
      // variables. The log line runs only when TB_ASKPASS_LOG is non-empty.
      Files.writeString(
        it,
        """
          |#!/bin/sh
          |[ -n "${'$'}TB_ASKPASS_LOG" ] && echo "askpass: ${'$'}*" >> "${'$'}TB_ASKPASS_LOG"
          |exec $quoted sshAskpass "${'$'}TB_ASKPASS_SESSION_ID" "${'$'}@"
          |""".trimMargin()
      )
      // writeString doesn't mark the file executable, and ssh must be able to run it. Windows
      // takes no permission step.
      Files.setPosixFilePermissions(it, PosixFilePermissions.fromString("rwxr-xr-x"))
    }
  }
  return AskpassServiceInfo(script.toString(), emptyMap())
}
