/*
 * Answers one auth prompt of an ssh authentication session and returns the string for ssh, racing
 * the prompt handler against the session's closed signal.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select

internal class AnswerAuthPromptUnlessClosed(
  private val handlePrompt: suspend () -> SshPromptAnswer.Auth,
  private val session: SshAuthenticationManager.AuthenticationSession,
  private val currentAuthMethod: String?,
) : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String {
    // The handler runs as a child of scope. Cancel closes the session. Skip adds the current
    // method to dismissed, so later prompts for it get "" without asking; a null method isn't
    // recorded.
    val asyncAnswer = scope.async {
      val answer = handlePrompt()
      when (answer) {
        is SshPromptAnswer.Auth.Answer -> {}
        SshPromptAnswer.Auth.Cancel -> session.close()
        SshPromptAnswer.Auth.Skip -> currentAuthMethod?.let { method ->
          session.dismissed.update { it + method }
        }
      }
      answer
    }
    // Whichever finishes first wins: the user's answer or the session being closed
    return select {
      // An Answer yields its value, while Cancel and Skip yield "". Cancel also completes closed,
      // but both clauses give "" then, so the race can't change the result.
      asyncAnswer.onAwait {
        when (it) {
          is SshPromptAnswer.Auth.Answer -> it.value
          else -> ""
        }
      }
      // If the session closes first, the pending handler is cancelled and ssh gets an empty
      // answer.
      session.closed.onAwait {
        asyncAnswer.cancel()
        ""
      }
    }
  }
}
