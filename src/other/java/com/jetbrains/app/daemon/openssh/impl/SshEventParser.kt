/*
 * Turns a stream of OpenSSH client output lines into typed SSH events. Each line has debug and
 * identification-exchange noise dropped, may then be consumed by proxy tracking, and otherwise is
 * matched against the parser event types and mapped to at most one event. Local variables created
 * once per toEventFlow call, and shared by every collection of the returned flow, carry state
 * across lines: the host being authenticated to, the proxy command, unresolved host problems and
 * buffered proxy output. After one proxy failure is emitted, proxy tracking stops for the rest of
 * the stream.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private val LOG = Logger.tag("daemon-ssh")
private val SSH_DEBUG_LINE = "^debug\\d: ".toRegex()
private val IDENTIFICATION_EXCHANGE_LINE = "(kex|ssh)_exchange_identification: ".toRegex()

object SshEventParser {
  // Entries are tried in declaration order and the first whose regex finds a match wins, so that
  // order decides the type of a line matching several patterns; null means the line is ignored.
  private fun String.toParserEvent() : SshParserEvent? = SshParserEventType.entries.firstNotNullOfOrNull { type ->
    type.regex.find(this)?.let { SshParserEvent(type, it) }
  }

  fun Flow<String>.toEventFlow(): Flow<SshEvent> {
    var currentAuthHost: String? = null
    val unresolvedHostProblems = mutableListOf<String>()
    var proxyCommand: String? = null
    val proxyOutput = mutableListOf<String>()
    var proxyFailureReported = false

    return flow {
      this@toEventFlow.collect { line ->
        LOG.trace { line }

        // skipping debug lines
        if (line.contains(SSH_DEBUG_LINE)) return@collect
        // skipping connection exchange lines
        if (line.contains(IDENTIFICATION_EXCHANGE_LINE)) return@collect

        // sometimes proxy command is not printed in the initial connect message:
        // 'Executing proxy command'
        if (currentAuthHost != null &&
            !proxyFailureReported &&
            proxyCommand == null) {
          proxyCommand = line.trim()
          return@collect
        }

        // With a proxy command and at least one host problem known, each later line is buffered
        // until a buffered line exactly equals a recorded problem, which emits one
        // ProcessFailureReported; buffered lines are untrimmed while problems are trimmed.
        if (proxyCommand != null && unresolvedHostProblems.isNotEmpty() && !proxyFailureReported) {
          proxyOutput.add(line)
          if (unresolvedHostProblems.none(proxyOutput::contains)) {
            return@collect
          }

          val failureReported = ProcessFailureReported(
            proxyCommand = proxyCommand,
            proxyOutput = proxyOutput,
            problems = unresolvedHostProblems,
          )
          emit(failureReported)
          proxyFailureReported = true
          return@collect
        }

        // SSH
        val parsed = line.toParserEvent() ?: return@collect
        when (parsed.type) {
          SshParserEventType.UNKNOWN_OPTION -> emit(UnknownOption(parsed.match.groupValues[1]))
          SshParserEventType.LOCAL_INTERNAL_ERROR -> {
            // Internal errors whose first group is option are dropped.
            if (parsed.match.groupValues[1] == "option") return@collect
            emit(GeneralError(line))
          }
          SshParserEventType.NO_SSH_AGENT -> emit(NoSshAgent())
          SshParserEventType.NO_AUTHENTICATION_METHODS -> emit(AuthenticationFailed(emptyList()))
          SshParserEventType.SSH_KEY_NOT_FOUND -> emit(SshKeyNotFound(parsed.match.groupValues[1]))
          SshParserEventType.AUTHENTICATING_TO -> {
            val host = parsed.match.groupValues[1]
            currentAuthHost = host
            emit(AuthenticatingTo(host))
          }
          SshParserEventType.LOCAL_USER_CHECK -> emit(CheckingLocalUser())
          SshParserEventType.FINISHED_LOCAL_USER_CHECK -> emit(CheckingLocalUser(true))
          SshParserEventType.PUBLIC_KEY_LINE -> {
            val path = parsed.match.groupValues[1]
            // Matches on .pub files are ignored; for others, a passphrase request yields
            // KeyNotFound and anything else FoundKeyPair.
            if (path.endsWith(".pub")) return@collect
            val discover = parsed.match.groupValues[2].contains("need passphrase")
            if (discover) {
              emit(KeyNotFound(path))
            }
            else {
              emit(FoundKeyPair(path))
            }
          }
          SshParserEventType.PUBLIC_KEY_FAILED -> emit(PublicKeyFailed(parsed.match.groupValues[1]))
          SshParserEventType.ESTABLISH_CONNECTION -> emit(EstablishingConnection())
          // Emits nothing by itself; once a proxy command is known, later lines are compared
          // against these stored problems.
          SshParserEventType.HOST_NOT_FOUND -> {
            // for the final failure reporting
            unresolvedHostProblems.add(line.trim())
          }
          SshParserEventType.PASSWORD_AUTH -> emit(AuthenticationMethodIsOfferedByServer("password"))
          SshParserEventType.KEYBOARD_AUTH -> emit(AuthenticationMethodIsOfferedByServer("keyboard-interactive"))
          SshParserEventType.NO_MORE -> emit(AuthenticationMethodIsChosen("${parsed.match.groupValues[1]}"))
          SshParserEventType.TRYING -> emit(AuthenticationMethodIsChosen("${parsed.match.groupValues[1]}"))
          SshParserEventType.WARNING_CONFIG -> emit(AdHocConfig())
          SshParserEventType.PERMISSION_DENIED -> {
            val line2 = line.trim()
            // Only this exact method list produces an event; other permission-denied lines are
            // ignored.
            if (line2.contains("publickey,password,keyboard-interactive")) {
              emit(AuthenticationFailed(listOf("publickey", "password", "keyboard-interactive")))
            }
          }
          SshParserEventType.AUTHENTICATION_FINISHED -> emit(AuthenticationFinished())
          SshParserEventType.WARNING_OPTION -> {}
          SshParserEventType.PAM_PASSWORD -> emit(AuthenticationPassword(parsed.match.groupValues[1]))
          SshParserEventType.GENERIC_ERROR -> emit(GeneralError(line))
          SshParserEventType.HOST_DIFFERS -> emit(HostDiffers())
          SshParserEventType.KNOWN_HOST -> {
            val parts = parsed.match.groupValues[1].split(" ")
            // Expects at least three space-separated tokens in the first group and passes the
            // first and third.
            emit(AddingHostKey(parts[0], parts[2]))
          }
          SshParserEventType.CONNECTION_REFUSED -> {
            emit(ConnectionFailed(line.trim()))
          }
          else -> {}
        }

      }
    }
  }
}
