/*
 * Feeds literal ssh output to the two parsers: `SshPromptParser` for askpass prompts and
 * `SshEventParser` for ssh's stderr lines. Prompts map to `SshPrompt` subtypes with the host,
 * fingerprint or key path taken out of the text. Stderr lines become a flow of `SshEvent`s, in
 * which most lines produce nothing.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.ssh.SshError
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

// Prompts and stderr lines as OpenSSH 9.2 prints them.
class SshParsersTest {
  @Test
  fun `prompts are parsed by kind`() {
    // The whole multi-line host key prompt is parsed as one string, the way askpass receives it.
    val fingerprint = assertIs<SshPrompt.Fingerprint>(SshPromptParser.parse(
      "The authenticity of host '[127.0.0.1]:22722 ([127.0.0.1]:22722)' can't be established.\n" +
      "ED25519 key fingerprint is SHA256:q/dopHKXVVjIbtsi/7f709CXzSWUH4weMKwKsGMfSw8.\n" +
      "This key is not known by any other names.\n" +
      "Are you sure you want to continue connecting (yes/no/[fingerprint])? "))
    // The host is kept as the text between the quotes, brackets and parenthesized part included.
    assertEquals("[127.0.0.1]:22722 ([127.0.0.1]:22722)", fingerprint.host)
    // The sentence's final period is not part of the fingerprint.
    assertEquals("SHA256:q/dopHKXVVjIbtsi/7f709CXzSWUH4weMKwKsGMfSw8", fingerprint.fingerprint)

    // The key path comes from inside the single quotes.
    assertEquals("/tmp/k/id", assertIs<SshPrompt.Passphrase>(SshPromptParser.parse("Enter passphrase for key '/tmp/k/id': ")).privateKeyPath)
    // ssh-add names the key without quotes
    assertNull(assertIs<SshPrompt.Passphrase>(SshPromptParser.parse("Enter passphrase for /tmp/k/id: ")).privateKeyPath)
    assertEquals("jbtest@127.0.0.1", assertIs<SshPrompt.Password>(SshPromptParser.parse("jbtest@127.0.0.1's password: ")).host)
    // Text that matches none of the known forms falls back to `Generic`.
    assertIs<SshPrompt.Generic>(SshPromptParser.parse("Verification code: "))
  }

  /**
   * Runs the lines through the event parser as a flow and collects every event it emits.
   */
  private fun events(vararg lines: String) = runBlocking { SshEventParser.toEventFlow(lines.asFlow()).toList() }

  @Test
  fun `authentication lines give the askpass session events`() {
    // The "Connecting to" line and the remote output "hi" yield no event. `AuthenticationStarted`
    // takes host:port and the quoted user from the "Authenticating to" line.
    assertEquals(
      listOf(
        SshEvent.AuthenticationStarted("127.0.0.1:22722", "jbtest"),
        SshEvent.AskpassRequested,
        SshEvent.AuthenticationMethodStarted("publickey"),
        SshEvent.AuthenticationFinished,
      ),
      events(
        "debug1: Connecting to 127.0.0.1 [127.0.0.1] port 22722.",
        "debug1: Authenticating to 127.0.0.1:22722 as 'jbtest'",
        "debug1: read_passphrase: requested to askpass",
        "debug1: Next authentication method: publickey",
        "Authenticated to 127.0.0.1 ([127.0.0.1]:22722) using \"publickey\".",
        "hi",
      ),
    )
  }

  @Test
  fun `a refused port is reported once and a lone unresolved hostname is reported`() {
    // Both the debug line and the final `ssh:` line report the refusal, yet only one error event
    // comes out.
    assertEquals(
      listOf(SshEvent.SshErrorEvent(SshError.ConnectionRefused)),
      events(
        "debug1: connect to address 127.0.0.1 port 1: Connection refused",
        "ssh: connect to host 127.0.0.1 port 1: Connection refused",
      ),
    )
    // The hostname and the resolver's message are both taken from the "Could not resolve hostname"
    // line. The debug "resolving" line adds nothing.
    assertEquals(
      listOf(SshEvent.SshErrorEvent(SshError.UnresolvedHostname("nonexistent.invalid", "Name or service not known"))),
      events(
        "debug2: resolving \"nonexistent.invalid\" port 22",
        "ssh: Could not resolve hostname nonexistent.invalid: Name or service not known",
      ),
    )
  }
}
