/*
 * Runs the askpass script produced by `daemonBasedAskpassServiceInfo` against a fake daemon
 * executable. The test checks which arguments the script passes on. The fake is a shell script
 * placed at the daemon's executable path, which echoes each argument back.
 */
package com.jetbrains.app.daemon.openssh.askpass.daemonImpl

import com.jetbrains.app.daemon.shared.DaemonPaths
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** Runs with the daemon's directories under target/ (surefire execution `daemon-start-test` in pom.xml). */
class DaemonBasedAskpassServiceInfoTest {
  @Test
  fun `the askpass script hands the session and the prompt to jetbrainsd sshAskpass`() {
    val daemon = DaemonPaths.currentDaemonExecutable
    Files.createDirectories(daemon.parent)
    // Each argument is echoed on its own line in angle brackets. That way the assertion sees
    // argument boundaries, and a prompt with spaces stays one argument.
    Files.writeString(daemon, "#!/bin/sh\nfor a in \"$@\"; do echo \"<\$a>\"; done\n")
    daemon.toFile().setExecutable(true)
    try {
      val script = daemonBasedAskpassServiceInfo().askpassExecutablePath!!
      val process = ProcessBuilder(script, "Enter passphrase for key '/k/id': ")
        .apply { environment()["TB_ASKPASS_SESSION_ID"] = "session-1" }
        .start()
      // Expected order: the `sshAskpass` subcommand, then the session id taken from
      // `TB_ASKPASS_SESSION_ID`, then the whole prompt as a single argument.
      assertEquals("<sshAskpass>\n<session-1>\n<Enter passphrase for key '/k/id': >\n", process.inputStream.readAllBytes().decodeToString())
      assertEquals(0, process.waitFor())
    }
    finally {
      // Done in `finally` so the fake executable never stays at the daemon's path for later tests.
      Files.delete(daemon)
    }
  }
}
