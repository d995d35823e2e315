/*
 * Decides whether an agent's actual handshake version is acceptable against an expected one under
 * three policies: exact match, at least, or at most. Every policy first calls
 * requireNotVeryOldVersion on both versions. Only then does it combine the comparison helpers with
 * short-circuit or.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

interface AgentVersionChecker {
  fun isCompatible(expected: AgentHandshakeVersionNumber, actual: AgentHandshakeVersionNumber): Boolean

  object Exact : AgentVersionChecker {
    override fun isCompatible(expected: AgentHandshakeVersionNumber, actual: AgentHandshakeVersionNumber): Boolean {
      expected.requireNotVeryOldVersion()
      actual.requireNotVeryOldVersion()
      return actual.isExactVersion(expected)
    }
  }

  data class AtLeast(val isSnapshotAllowed: Boolean = false) : AgentVersionChecker {
    override fun isCompatible(expected: AgentHandshakeVersionNumber, actual: AgentHandshakeVersionNumber): Boolean {
      expected.requireNotVeryOldVersion()
      actual.requireNotVeryOldVersion()
      // Tests run in order and stop at the first true one. A snapshot-like actual version passes,
      // whatever its number, only when isSnapshotAllowed is true.
      return actual.isExactVersion(expected)
             || (isSnapshotAllowed && actual.isSnapshotLike()) 
             || actual.isAtLeastVersion(expected)
    }
  }

  data class AtMost(val isSnapshotAllowed: Boolean = false) : AgentVersionChecker {
    override fun isCompatible(expected: AgentHandshakeVersionNumber, actual: AgentHandshakeVersionNumber): Boolean {
      expected.requireNotVeryOldVersion()
      actual.requireNotVeryOldVersion()
      // Mirrors AtLeast, with isAtMostVersion as the final test.
      return actual.isExactVersion(expected)
             || (isSnapshotAllowed && actual.isSnapshotLike()) 
             || actual.isAtMostVersion(expected)
    }
  }
}

internal fun AgentHandshakeVersionNumber.isExactVersion(expected: AgentHandshakeVersionNumber): Boolean {
  return agentVersion == expected.agentVersion
}

internal fun AgentHandshakeVersionNumber.isAtLeastVersion(required: AgentHandshakeVersionNumber): Boolean {
  return compareAgentVersion(required) { it >= 0 }
}

internal fun AgentHandshakeVersionNumber.isAtMostVersion(allowed: AgentHandshakeVersionNumber): Boolean {
  return compareAgentVersion(allowed) { it <= 0 }
}

/**
 * Compares numerically when both versions are present and numeric; otherwise falls back to an exact match.
 */
private inline fun AgentHandshakeVersionNumber.compareAgentVersion(
  other: AgentHandshakeVersionNumber,
  accept: (Int) -> Boolean,
): Boolean {
  // When either side is null, the check passes only if both are null.
  val actualAgentVersion = agentVersion ?: return isExactVersion(other)
  val otherAgentVersion = other.agentVersion ?: return isExactVersion(other)

  return compareNumericVersion(actualAgentVersion, otherAgentVersion)
    ?.let(accept)
    ?: (actualAgentVersion == otherAgentVersion)
}

private val versionSeparator = Regex("""[()._\-;:/,\s+~]""")

private fun compareNumericVersion(left: String, right: String): Int? {
  val leftComponents = left.componentsOrNull() ?: return null
  val rightComponents = right.componentsOrNull() ?: return null

  // For example, "1.10" vs "1.9" gives a positive result because 10 > 9, while "1.2" vs "1.2.0"
  // ties on the shared parts, so size decides and the result is -1.
  return leftComponents.asSequence().zip(rightComponents.asSequence()) { l, r -> l.compareTo(r) }.firstOrNull {
    it != 0
  } ?: leftComponents.size.compareTo(rightComponents.size)
}

private fun String.componentsOrNull(): List<Int>? {
  val components = split(versionSeparator).filter { it.isNotBlank() }

  // A single non-Int component returns null from the whole function, and input made only of
  // separators also yields null.
  return components.takeIf { it.isNotEmpty() }?.map { it.toIntOrNull() ?: return null }
}

internal fun AgentHandshakeVersionNumber.requireNotVeryOldVersion() {
  require(number == 0) { "Found deprecated version number $number" }
}

private val rpcCompatibilityTokenPattern = Regex("[0-9a-f]{64}")

internal fun AgentHandshakeVersionNumber.isSnapshotLike(): Boolean {
  return number == 0 && agentVersion?.matches(rpcCompatibilityTokenPattern) == true
}
