/*
 * Classifies an ssh prompt as a password, host-fingerprint or passphrase request, or else a
 * generic prompt. parse tries the three parsers in that order and keeps the first non-null result.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshPrompt

object SshPromptParser {
  /**
   * Group 1 is the run of allowed characters just before "password:": "user@host's password:"
   * gives "user@host", and a bare "Password:" gives "".
   */
  private val PASSWORD_REGEX: Regex = """([a-zA-Z0-9\-_@.()]*)('s)?\s*[pP]assword:""".toRegex()
  private val FINGERPRINT_MATCH_REGEX: String = "Are you sure you want to continue connecting"
  private val FINGERPRINT_HOST_REGEX: Regex = """The authenticity of host '(.+)' can't be established.""".toRegex()
  private val FINGERPRINT_REGEX: Regex = """fingerprint\sis\s(.+)\.""".toRegex()
  private val PASSPHRASE_REGEX: Regex = """passphrase""".toRegex()
  private val PASSPHRASE_REGEX_2: Regex = """Enter passphrase for key '(.+)'""".toRegex()

  internal fun parseAsPassword(prompt: String): SshPrompt.Password? {
    val serverName = PASSWORD_REGEX.find(prompt)?.groupValues?.getOrNull(1) ?: return null
    return SshPrompt.Password(prompt, serverName)
  }

  internal fun parseAsFingerprint(prompt: String): SshPrompt.Fingerprint? {
    val md5Match = FINGERPRINT_REGEX.find(prompt)
    val hostMatch = FINGERPRINT_HOST_REGEX.find(prompt)
    // The confirmation phrase is a plain substring test; either host or fingerprint may still be
    // null.
    return if (prompt.contains(FINGERPRINT_MATCH_REGEX) && (md5Match != null || hostMatch != null)) {
      val host = hostMatch?.groupValues?.getOrNull(1)
      val fingerprint = md5Match?.groupValues?.getOrNull(1)
      SshPrompt.Fingerprint(prompt, host, fingerprint)
    }
    else null
  }

  internal fun parseAsPassphrase(prompt: String): SshPrompt.Passphrase? {
    // The specific form goes first to capture the key path; any other "passphrase" mention gets a
    // null path.
    val matchGroups = PASSPHRASE_REGEX_2.find(prompt)?.groupValues
    if (matchGroups != null) return SshPrompt.Passphrase(prompt, matchGroups[1])
    if (!PASSPHRASE_REGEX.containsMatchIn(prompt)) return null
    return SshPrompt.Passphrase(prompt, privateKeyPath = null)
  }

  fun parse(prompt: String): SshPrompt {
    val parsers = listOf(
      this::parseAsPassword,
      this::parseAsFingerprint,
      this::parseAsPassphrase,
    )
    // Later parsers run only when earlier ones return null.
    return parsers.firstNotNullOfOrNull { it(prompt) } ?: SshPrompt.Generic(prompt)
  }
}
