/*
 * Matches single ssh output lines to parser event types, and wraps a whole line flow so that each
 * line passes through one SshEventLineCollector.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal val SSH_DEBUG_LINE = "^debug\\d: ".toRegex()
internal val IDENTIFICATION_EXCHANGE_LINE = "(kex|ssh)_exchange_identification: ".toRegex()

object SshEventParser {
  // Types are tried in declaration order; the first regex found anywhere in the line wins,
  // otherwise the result is null.
  internal fun toParserEvent(line: String): SshParserEvent? = SshParserEventType.entries.firstNotNullOfOrNull { type ->
    type.regex.find(line)?.let { SshParserEvent(type, it) }
  }

  /**
   * Turns the stderr lines of `ssh -vv` into [SshEvent]s, see [SshEventLineCollector].
   */
  fun toEventFlow(lines: Flow<String>): Flow<SshEvent> = flow {
    val collector = SshEventLineCollector(this)
    lines.collect(collector)
    collector.flushUnresolvedHostnames()
  }
}
