/*
 * Checks where the daemon's socket path ends up by starting the probe in a child JVM with a chosen
 * environment for each case and reading its printed socket value. The Linux cases are skipped on
 * other systems.
 */
package com.jetbrains.app.daemon.shared

import com.jetbrains.app.os.Os
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue

class DaemonSocketTest {
  @Test
  fun `the socket directory override gives dir-jbds, and is refused when too long`() {
    assertEquals("/s/jbds", probePaths(mapOf("JETBRAINS_DAEMON_SOCKET_DIRECTORY" to "/s"))["socket"])
    // That is 1 + 120 = 121 characters. The test only needs some limit below that to refuse it
    // with the printed error.
    val long = "/" + "x".repeat(120)
    assertTrue(probePaths(mapOf("JETBRAINS_DAEMON_SOCKET_DIRECTORY" to long))["socket"]!!.startsWith("ERROR: Socket path is longer"))
  }

  @Test
  fun `on Linux the socket goes to the runtime directory, named by the data directory`() {
    // assumeTrue skips the test rather than failing it when not on Linux.
    assumeTrue(Os.current == Os.Linux)
    val first = probePaths(mapOf("XDG_RUNTIME_DIR" to "/run/user/1", "JETBRAINS_DAEMON_DATA_DIRECTORY" to "/d1"))["socket"]!!
    val again = probePaths(mapOf("XDG_RUNTIME_DIR" to "/run/user/1", "JETBRAINS_DAEMON_DATA_DIRECTORY" to "/d1"))["socket"]!!
    val other = probePaths(mapOf("XDG_RUNTIME_DIR" to "/run/user/1", "JETBRAINS_DAEMON_DATA_DIRECTORY" to "/d2"))["socket"]!!
    assertTrue(Regex("/run/user/1/jetbrainsd-[0-9a-f]{32}").matches(first), first)
    // The same data directory must give the same name on every run.
    assertEquals(first, again)
    assertNotEquals(first, other)
  }

  @Test
  fun `on Linux a runtime directory too long for a socket falls back to tmp with a per-user name`() {
    assumeTrue(Os.current == Os.Linux)
    // Under the short runtime directory /r, the name ends in the 32-hex value for /d1. The
    // fallback name must end in that same value.
    val dataHash = probePaths(mapOf("XDG_RUNTIME_DIR" to "/r", "JETBRAINS_DAEMON_DATA_DIRECTORY" to "/d1"))["socket"]!!.substringAfterLast('-')
    val socket = probePaths(mapOf("XDG_RUNTIME_DIR" to "/" + "r".repeat(100), "JETBRAINS_DAEMON_DATA_DIRECTORY" to "/d1"))["socket"]!!
    assertTrue(Regex("/tmp/jetbrainsd-[0-9a-f]{32}-$dataHash").matches(socket), socket)
    // With no XDG_RUNTIME_DIR at all, the same /tmp path comes out. The fallback therefore does
    // not depend on which runtime directory was refused.
    assertEquals(socket, probePaths(mapOf("JETBRAINS_DAEMON_DATA_DIRECTORY" to "/d1"))["socket"])
  }
}
