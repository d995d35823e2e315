/*
 * Typed replies to prompts: auth prompts may be answered, skipped or cancelled, while fingerprint
 * prompts get only yes or no.
 */
package com.jetbrains.app.daemon.openssh

sealed interface SshPromptAnswer {
  sealed interface Auth : SshPromptAnswer {
    data class Answer(val value: String) : Auth
    data object Skip : Auth
    data object Cancel : Auth
  }

  enum class Fingerprint(val value: String) : SshPromptAnswer {
    YES("yes"),
    NO("no")
  }
}
