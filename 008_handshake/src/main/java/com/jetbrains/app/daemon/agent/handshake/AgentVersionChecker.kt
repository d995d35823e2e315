/*
 * Decides whether an agent's actual handshake version is acceptable against an expected one under
 * three policies: exact match, at least, or at most. Every policy first calls
 * requireNotVeryOldVersion on both versions. Only then does it combine the comparison helpers with
 * short-circuit or.
 */
package com.jetbrains.app.daemon.agent.handshake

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
