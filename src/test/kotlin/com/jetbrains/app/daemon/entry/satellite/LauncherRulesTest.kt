/*
 * Checks two launcher rules: how the launch arguments are parsed, and when a bundle's version
 * replaces the installed one. `LaunchArgs.parse` returns null for any argument list it rejects.
 * `shouldInstall` takes the bundle's version and a suspending lambda that supplies the installed
 * version, so its tests run under `runTest`.
 */
package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.tool.version.Version
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.test.runTest

class LauncherRulesTest {
  /**
   * Fails the test with a NullPointerException if a literal in these tests does not parse as a
   * version.
   */
  private fun v(text: String) = Version.parseOrNull(text)!!

  @Test
  fun `parse takes --require-version pairs and refuses anything else`() {
    assertEquals(LaunchArgs(null), LaunchArgs.parse(arrayOf()))
    assertEquals(LaunchArgs(v("0.9.1")), LaunchArgs.parse(arrayOf("--require-version", "0.9.1")))
    assertNull(LaunchArgs.parse(arrayOf("--require-version")))
    assertNull(LaunchArgs.parse(arrayOf("--require-version", "not-a-version")))
    assertNull(LaunchArgs.parse(arrayOf("--bogus")))
    // A valid pair followed by a stray argument rejects the whole list. The extra argument is not
    // ignored.
    assertNull(LaunchArgs.parse(arrayOf("--require-version", "0.9.1", "extra")))
  }

  @Test
  fun `a bundle installs over nothing, a snapshot or an older version, and never over the same or newer`() = runTest {
    val current = v("0.8.6627")
    assertIs<InstallationDecision.Install>(shouldInstall(current) { null })
    assertIs<InstallationDecision.Install>(shouldInstall(current) { v("0.9-SNAPSHOT") })
    assertIs<InstallationDecision.Install>(shouldInstall(current) { v("0.8.6000") })
    assertIs<InstallationDecision.Skip>(shouldInstall(current) { v("0.8.6627") })
    assertIs<InstallationDecision.Skip>(shouldInstall(current) { v("0.9.1") })
    // The rule turns around when the bundle itself is a snapshot: it installs even over the newer
    // release 0.9.1.
    assertIs<InstallationDecision.Install>(shouldInstall(v("0.8-SNAPSHOT")) { v("0.9.1") })
  }
}
