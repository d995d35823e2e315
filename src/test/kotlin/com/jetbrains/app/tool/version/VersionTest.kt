/*
 * Tests Version parsing, printing, ordering and snapshot handling. v fails through !! whenever
 * parseOrNull gives null.
 */
package com.jetbrains.app.tool.version

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VersionTest {
  private fun v(text: String) = Version.parseOrNull(text)!!

  @Test
  fun `parses a release and prints it back`() {
    val version = v("0.8.6627")
    assertEquals("0.8.6627", version.toString())
    assertFalse(version.isSnapshot())
  }

  @Test
  fun `orders by number per component, missing components as zero`() {
    assertTrue(v("0.8.10") > v("0.8.9"))
    // Components are compared left to right as numbers, so 1 against 0 decides.
    assertTrue(v("1.0") > v("0.99.99"))
    // The missing third component counts as 0, so the two are equal.
    assertEquals(v("0.8"), v("0.8.0"))
    assertEquals(0, v("0.8").compareTo(v("0.8.0")))
  }

  @Test
  fun `a snapshot is older than the release with the same numbers`() {
    val snapshot = v("0.8.6627-SNAPSHOT")
    assertTrue(snapshot.isSnapshot())
    assertTrue(snapshot < v("0.8.6627"))
    assertTrue(snapshot > v("0.8.6626"))
  }

  @Test
  fun `rejects what is no version`() {
    // Empty parts, a prefix, trailing space and any suffix other than -SNAPSHOT all give null.
    for (text in listOf("", "abc", "1..2", "1.2.", "v1.2", "1.2 ", "1.2-beta")) assertNull(Version.parseOrNull(text), text)
  }
}
