/*
 * Pairs an event type with its regex match; indexing returns capture groups.
 */
package com.jetbrains.app.daemon.openssh.impl

internal class SshParserEvent(val type: SshParserEventType, private val matchResult: MatchResult) {
  operator fun get(index: Int): String = matchResult.groupValues[index]
}
