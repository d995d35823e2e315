/*
 * Lists ssh output messages for authentication, connection, forwarding and key-file events, each
 * compiled once into a Regex. Some conditions have two constants because ssh words them
 * differently, and the capture groups are what SshParserEvent exposes by index.
 */
package com.jetbrains.app.daemon.openssh.impl

import org.intellij.lang.annotations.Language

internal enum class SshParserEventType(@Language("RegExp") pattern: String) {
  AuthenticationFailed("Permission denied|bad passphrase given, try again"),
  AuthenticationFinished("Authenticated to"),
  AskpassRequested("read_passphrase: requested to askpass|read_passphrase: can't open /dev/tty"),
  ForwardingProhibited("open failed: administratively prohibited"),
  ConnectionTimeout("ssh: connect to host (.*): Connection timed out"),
  ConnectionTimeout2("ssh: connect to host (.*): Operation timed out"),
  BannerExchangeTimeout("Connection timed out during banner exchange"),
  AuthenticationStarted("Authenticating to (.*) as '(.*)'"),
  AuthenticationMethodStarted("Next authentication method: (.*)"),
  /**
   * Both groups are greedy, so the first runs to the last ": ": "Could not resolve hostname a: b:
   * c" gives "a: b" and "c".
   */
  UnresolvedHostnameProblem("Could not resolve hostname (.*): (.*)"),
  UnresolvedHostnameError("Could not resolve host "),
  TooManyAuthenticationFailures("Too many authentication failures"),
  HostUnreachable("Network is unreachable"),
  /**
   * The anchored negative lookahead rejects lines starting with "channel N:" or "debugN: ", so
   * only other lines reporting a refused connection match.
   */
  ConnectionRefused("^(?!channel \\d+:|debug\\d: ).*Connection refused"),
  /**
   * Group 1 is the whole alternation; group 2 holds the host only for the middle form and is empty
   * otherwise.
   */
  ConnectionClosed(
    "(Connection closed by remote host|Connection to (.*) closed by remote host|Connection reset by peer)"),
  TooWidePermissions("Load key \"(.*)\": bad permissions"),
  KeyOperationNotPermitted("Load key \"(.*)\": Operation not permitted"),
  NoMoreAuthenticationMethods("debug1: No more authentication methods to try\\."),
  InaccessibleKey("Identity file (.*) not accessible: (.*)"),
  InaccessibleKey2("no such identity: (.*): (.*)"),
  InaccessibleConfig("Can't open user config file (.*): (.*)"),
  HostKeyVerificationFailed("Host key verification failed"),
  HostKeyVerificationFailed2("Someone could be eavesdropping on you right now \\(man-in-the-middle attack\\)!"),
  PortForwardingMitmMitigationMessage("Port forwarding is disabled to avoid man-in-the-middle attacks"),
  ProxyCommandStarted("Executing proxy command: (.*)"),
  NoRouteToHost("ssh: connect to host (.*) port (.*): No route to host");

  val regex = Regex(pattern)
}
