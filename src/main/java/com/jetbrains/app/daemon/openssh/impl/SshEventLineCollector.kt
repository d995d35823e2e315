/*
 * Turns ssh diagnostic lines, one at a time, into SshEvent values sent to a downstream collector.
 * Each line is matched to at most one parser event type. Most types map straight to an event or
 * error. A few update state kept across lines: the host of the current authentication, the active
 * proxy command with its last ten unmatched lines, pending unresolved-hostname problems, and
 * whether a proxy failure was already reported. flushUnresolvedHostnames must run once after the
 * last line, or buffered hostname problems are never emitted.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.ssh.SshError
import kotlinx.coroutines.flow.FlowCollector

private val LOG = Logger.tag("daemon-ssh")

internal class SshEventLineCollector(
  private val flow: FlowCollector<SshEvent>,
) : FlowCollector<String> {
  // Set by a ProxyCommandStarted line; while it is non-null, unmatched non-debug lines are kept as
  // proxy output.
  private var proxyCommand: String? = null
  private val proxyOutput = mutableListOf<String>()
  // Held back until an UnresolvedHostnameError line or the final flush, then emitted in arrival
  // order.
  private val unresolvedHostProblems = mutableListOf<SshError.UnresolvedHostname>()
  // Once true, later ConnectionRefused and ConnectionClosed lines emit nothing at all.
  private var proxyFailureReported = false
  // Host from the latest AuthenticationStarted, cleared on AuthenticationFinished; used to label
  // host key verification failures.
  private var currentAuthHost: String? = null

  override suspend fun emit(line: String) {
    val parsed = SshEventParser.toParserEvent(line)
    if (parsed == null) {
      // A line with no identified event: if a proxy command is active and this
      // isn't an SSH debug line, keep it as likely proxy diagnostic output.
      val cmd = proxyCommand
      if (cmd != null && !SSH_DEBUG_LINE.containsMatchIn(line)) {
        // Keeps only the newest ten lines: when an eleventh arrives, the oldest is dropped first.
        if (proxyOutput.size == 10) proxyOutput.removeAt(0)
        proxyOutput.add(line)
      }
      return
    }

    when (parsed.type) {
      SshParserEventType.AuthenticationStarted -> {
        val event = SshEvent.AuthenticationStarted(parsed.get(1), parsed.get(2))
        currentAuthHost = event.host
        flow.emit(event)
      }
      SshParserEventType.AuthenticationFinished -> {
        currentAuthHost = null
        flow.emit(SshEvent.AuthenticationFinished)
      }
      SshParserEventType.AuthenticationMethodStarted -> {
        flow.emit(SshEvent.AuthenticationMethodStarted(parsed.get(1)))
      }
      SshParserEventType.AskpassRequested -> flow.emit(SshEvent.AskpassRequested)
      SshParserEventType.AuthenticationFailed -> flow.emit(SshEvent.AuthenticationFailed)
      SshParserEventType.ForwardingProhibited -> {
        flow.emit(SshEvent.SshErrorEvent(SshError.ForwardingProhibited))
      }
      SshParserEventType.ConnectionTimeout, SshParserEventType.ConnectionTimeout2, SshParserEventType.BannerExchangeTimeout -> {
        flow.emit(SshEvent.SshErrorEvent(SshError.ConnectionTimeout))
      }
      SshParserEventType.UnresolvedHostnameProblem -> {
        unresolvedHostProblems.add(
          SshError.UnresolvedHostname(parsed.get(1), parsed.get(2))
        )
      }
      SshParserEventType.UnresolvedHostnameError -> flushUnresolvedHostnames()
      SshParserEventType.TooManyAuthenticationFailures, SshParserEventType.NoMoreAuthenticationMethods -> {
        flow.emit(SshEvent.SshErrorEvent(SshError.AuthenticationError))
      }
      SshParserEventType.HostUnreachable -> flow.emit(SshEvent.SshErrorEvent(SshError.HostUnreachable))
      SshParserEventType.ConnectionRefused, SshParserEventType.ConnectionClosed -> {
        if (!proxyFailureReported) {
          val cmd = proxyCommand
          // A proxy failure is reported only when proxy output was captured and the closing line
          // comes from the identification exchange; any other refusal or closed connection is
          // reported as ConnectionRefused.
          if (cmd != null && proxyOutput.isNotEmpty() && IDENTIFICATION_EXCHANGE_LINE.containsMatchIn(line)) {
            proxyFailureReported = true
            // toList copies the buffer, so later lines do not change the reported output.
            flow.emit(
              SshEvent.SshErrorEvent(SshError.ProxyCommandFailed(cmd, proxyOutput.toList()))
            )
          }
          else {
            flow.emit(SshEvent.SshErrorEvent(SshError.ConnectionRefused))
          }
        }
      }
      SshParserEventType.ProxyCommandStarted -> {
        // A new proxy command starts with an empty output buffer, so lines from an earlier one are
        // not attributed to it.
        proxyCommand = parsed.get(1)
        proxyOutput.clear()
      }
      SshParserEventType.TooWidePermissions -> {
        flow.emit(SshEvent.SshErrorEvent(SshError.TooWidePermissions(parsed.get(1))))
      }
      SshParserEventType.KeyOperationNotPermitted -> {
        flow.emit(
          SshEvent.SshErrorEvent(
            SshError.InaccessibleFile(
              "key",
              parsed.get(1),
              "Operation not permitted",
            )
          )
        )
      }
      SshParserEventType.InaccessibleKey, SshParserEventType.InaccessibleKey2 -> {
        flow.emit(
          SshEvent.SshErrorEvent(
            SshError.InaccessibleFile("key", parsed.get(1), parsed.get(2))
          )
        )
      }
      SshParserEventType.InaccessibleConfig -> {
        flow.emit(
          SshEvent.SshErrorEvent(
            SshError.InaccessibleFile("config", parsed.get(1), parsed.get(2))
          )
        )
      }
      SshParserEventType.HostKeyVerificationFailed, SshParserEventType.HostKeyVerificationFailed2, SshParserEventType.PortForwardingMitmMitigationMessage -> {
        val host = currentAuthHost
        if (host == null) {
          warn(LOG, "Got Host key verification failed error but there's no authentication session present")
        }
        // Without an active authentication the error is still emitted, with the text "null" as
        // host.
        flow.emit(SshEvent.SshErrorEvent(SshError.HostKeyVerificationFailed(host ?: "null")))
      }
      SshParserEventType.NoRouteToHost -> flow.emit(SshEvent.SshErrorEvent(SshError.NoRouteToHost))
    }
  }

  /** Emits the unresolved hostnames seen so far; also called at the end of the lines. */
  suspend fun flushUnresolvedHostnames() {
    for (problem in unresolvedHostProblems) {
      flow.emit(SshEvent.SshErrorEvent(problem))
    }
    // Clearing after emitting means a second flush, such as the one after the last line, emits
    // nothing again.
    unresolvedHostProblems.clear()
  }
}
