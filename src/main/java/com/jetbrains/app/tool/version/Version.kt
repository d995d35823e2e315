package com.jetbrains.app.tool.version

/**
 * A dotted numeric version such as `0.8.6627`, optionally a snapshot (`0.8-SNAPSHOT`).
 * Compared component by component (missing components count as 0); a snapshot sorts before the release
 * with the same numbers.
 */
class Version private constructor(private val text: String, private val components: List<Int>, private val snapshot: Boolean) :
  Comparable<Version> {

  fun isSnapshot(): Boolean = snapshot

  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(components.size, other.components.size)) {
      val c = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return other.snapshot.compareTo(snapshot)
  }

  override fun equals(other: Any?): Boolean = other is Version && compareTo(other) == 0

  override fun hashCode(): Int = components.dropLastWhile { it == 0 }.hashCode() * 31 + snapshot.hashCode()

  override fun toString(): String = text

  companion object {
    private val pattern = Regex("""(\d+(?:\.\d+)*)([-.]SNAPSHOT)?""")

    fun parseOrNull(text: String): Version? {
      val match = pattern.matchEntire(text) ?: return null
      val components = match.groupValues[1].split('.').map { it.toIntOrNull() ?: return null }
      return Version(text, components, match.groups[2] != null)
    }
  }
}
