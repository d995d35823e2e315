/*
 * Models each kind of OpenSSH input request as a prompt type that keeps the raw prompt text plus
 * any details parsed from it.
 */
package com.jetbrains.app.daemon.openssh

sealed interface SshPrompt {
  val originalPrompt: String

  class Password(
    override val originalPrompt: String,
    val host: String
  ) : SshPrompt

  class Fingerprint(
    override val originalPrompt: String,
    val host: String?,
    val fingerprint: String?
  ) : SshPrompt

  class Passphrase(
    override val originalPrompt: String,
    val privateKeyPath: String?
  ) : SshPrompt

  class Generic(override val originalPrompt: String) : SshPrompt
}
