/*
 * Checks that `SshKeyResolverImpl.resolveKeys` expands `~` in identity file paths against the
 * `user.home` system property and keeps only the keys that exist.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking

class SshKeyResolverImplTest {
  @Test
  fun `identity files from the dumped config have the home directory expanded`() = runBlocking {
    val home = Files.createTempDirectory("home")
    Files.createDirectories(home.resolve(".ssh"))
    Files.writeString(home.resolve(".ssh/id_ed25519"), "key")
    // `user.home` is pointed at a temp directory so that `~` expands there. The `finally` block
    // restores it and removes the directory.
    val userHome = System.getProperty("user.home")
    System.setProperty("user.home", home.toString())
    try {
      // Only id_ed25519 is created, so `~/.ssh/id_rsa` drops out. The agent is off, so the result
      // depends only on the files.
      val keys = SshKeyResolverImpl(SshAgentInterfaceFactoryImpl(), SshCommandBuilderImpl(), GlobalScope).resolveKeys(
        listOf("~/.ssh/id_rsa", "~/.ssh/id_ed25519"),
        ConnectionInfo("host", null, null, null, null, environment = emptyMap()),
        shouldUseAgent = false,
        identityAgentPath = null,
        sshListeners = emptyList(),
      )
      assertEquals(listOf("$home/.ssh/id_ed25519"), keys.keysForCommandLine)
    }
    finally {
      System.setProperty("user.home", userHome)
      home.toFile().deleteRecursively()
    }
  }
}
