/*
 * Overloads handle by prompt subtype, so the static type selects the method, and a caller holding
 * a plain SshPrompt must narrow it first.
 */
package com.jetbrains.app.daemon.openssh

/**
 * [SshPromptHandler] handles any OpenSSH messages that require user input to proceed
 */
interface SshPromptHandler {
  suspend fun handle(sessionId: String, prompt: SshPrompt.Password): SshPromptAnswer.Auth

  suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase): SshPromptAnswer.Auth

  /**
   * Fingerprint prompts can only be accepted or rejected, never skipped or cancelled.
   */
  suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint): SshPromptAnswer.Fingerprint

  suspend fun handle(sessionId: String, prompt: SshPrompt.Generic): SshPromptAnswer.Auth

  suspend fun shouldAddKeyToSshAgent(keyPath: String): Boolean

  suspend fun notifyAddKeyToAgentFailed(keyPath: String, message: String)

  suspend fun reportError(sessionId: String, message: String)

  /**
   * The body is empty by default, so implementers need not override it.
   */
  suspend fun onAuthSessionClose(sessionId: String) {
  }
}
