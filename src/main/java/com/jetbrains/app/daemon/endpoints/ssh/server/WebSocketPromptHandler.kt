/*
 * Carries the SSH prompts of one connection to a WebSocket client and back. Each question gets a
 * random prompt id and a Pending entry whose deferred the caller suspends on. processResponse
 * completes that deferred with the client's answer; session close or the end of the scope
 * completes it with null. A null answer makes ask emit a cancel event for the id. Errors go out as
 * events without waiting for anything. The registry keeps one handler per connection handle for
 * the events endpoint to look up.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.AuthAction
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptCancel
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import io.ktor.server.plugins.NotFoundException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

private val LOG = Logger.tag("WebSocketPromptHandler")

/**
 * Asks the SSH prompts of the connection [connectionHandle] on the WebSocket that collects [sshEvents] (a prompt
 * waits for one), and takes the answers back by prompt id through [processResponse]. A prompt left unanswered
 * when its session closes or [scope] ends is cancelled.
 */
class WebSocketPromptHandler(val connectionHandle: String, scope: CoroutineScope) : SshPromptHandler {
  // sessionId is null for the ssh-add question, which belongs to no auth session, so
  // onAuthSessionClose never cancels it.
  private class Pending(val sessionId: String?, val answer: CompletableDeferred<PromptAnswer?>)

  // The 16 extra slots let tryEmit pass errors and cancels to a slow collector without suspending;
  // with no collector at all, an emitted event is not kept, since there is no replay.
  private val events = MutableSharedFlow<PromptEvent>(extraBufferCapacity = 16)
  // Open prompts by prompt id; each ask adds its own entry and removes it in its finally block.
  private val pending = ConcurrentHashMap<String, Pending>()
  // The latest prompt id asked in each auth session, for reportError. Entries outlive the answer
  // and are removed only by onAuthSessionClose.
  private val lastPromptOfSession = ConcurrentHashMap<String, String>()

  val sshEvents: Flow<PromptEvent> = events.asSharedFlow()

  init {
    /**
     * When the scope's job ends, every prompt still open resolves to null, and ask then emits its
     * cancel event; a scope without a Job registers nothing.
     */
    scope.coroutineContext[Job]?.invokeOnCompletion { pending.values.forEach { it.answer.complete(null) } }
  }

  override suspend fun handle(sessionId: String, prompt: SshPrompt.Password): SshPromptAnswer.Auth =
    ask(sessionId) { PromptRequest.PasswordPrompt(it, prompt.originalPrompt, prompt.host) }.toAuth()

  override suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase): SshPromptAnswer.Auth =
    ask(sessionId) { PromptRequest.PassphrasePrompt(it, prompt.privateKeyPath, prompt.originalPrompt) }.toAuth()

  override suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint): SshPromptAnswer.Fingerprint {
    val answer = ask(sessionId) { PromptRequest.FingerprintPrompt(it, prompt.originalPrompt, prompt.host, prompt.fingerprint) }
    // Anything but a FingerprintAnswer of true rejects the host key, including a null answer or
    // another answer type.
    return if ((answer as? PromptAnswer.FingerprintAnswer)?.answer == true) SshPromptAnswer.Fingerprint.YES else SshPromptAnswer.Fingerprint.NO
  }

  override suspend fun handle(sessionId: String, prompt: SshPrompt.Generic): SshPromptAnswer.Auth =
    ask(sessionId) { PromptRequest.GenericPrompt(it, prompt.originalPrompt) }.toAuth()

  // Asked outside any session; any answer other than SshAddAnswer(true) means no.
  override suspend fun shouldAddKeyToSshAgent(keyPath: String): Boolean =
    (ask(null) { PromptRequest.SshAddPrompt(keyPath, it) } as? PromptAnswer.SshAddAnswer)?.answer == true

  override suspend fun notifyAddKeyToAgentFailed(keyPath: String, message: String) {
    events.tryEmit(PromptEvent.PromptErrorEvent(PromptError.SshAddError(keyPath, message)))
  }

  override suspend fun reportError(sessionId: String, message: String) {
    // The promptId sent is the session's latest prompt, which may already be answered, or null
    // when the session asked nothing.
    events.tryEmit(PromptEvent.PromptErrorEvent(PromptError.AuthError(message, lastPromptOfSession[sessionId])))
  }

  override suspend fun onAuthSessionClose(sessionId: String) {
    lastPromptOfSession.remove(sessionId)
    // Completing with null wakes each waiting ask of that session, which then emits its cancel
    // event.
    pending.values.filter { it.sessionId == sessionId }.forEach { it.answer.complete(null) }
  }

  /** Answers the open prompt of the same id; an answer to no open prompt is dropped. */
  fun processResponse(response: PromptResponse) {
    val prompt = pending[response.promptId]
    if (prompt == null) {
      LOG.warn("$connectionHandle: an answer to no open prompt: ${response.promptId}")
    } else {
      // complete has no effect on a deferred that already holds a value, so a second answer to the
      // same id changes nothing.
      prompt.answer.complete(response.answer)
    }
  }

  /** The answer to the request made with a new prompt id, null when the prompt was cancelled. */
  private suspend fun ask(sessionId: String?, request: (String) -> PromptRequest): PromptAnswer? {
    val promptId = UUID.randomUUID().toString()
    val prompt = Pending(sessionId, CompletableDeferred())
    pending[promptId] = prompt
    sessionId?.let { lastPromptOfSession[it] = promptId }
    var answer: PromptAnswer? = null
    try {
      // Waits for a WebSocket to collect, because emit with no subscriber discards the request and
      // the prompt could never be answered.
      events.subscriptionCount.first { it > 0 }
      events.emit(PromptEvent.PromptRequestEvent(request(promptId)))
      // Suspends until processResponse, session close or the end of the scope completes the
      // deferred; cancelling the caller also leads into finally.
      answer = prompt.answer.await()
      return answer
    } finally {
      pending.remove(promptId)
      // answer stays null on cancellation, on a null answer and on an exception. Each of these
      // sends a cancel event for the id, even if the request itself was never emitted.
      if (answer == null) {
        events.tryEmit(PromptEvent.PromptCancelEvent(PromptCancel(promptId)))
      }
    }
  }

  private fun PromptAnswer?.toAuth(): SshPromptAnswer.Auth {
    // A null answer or any other answer type counts as Cancel.
    val answer = this as? PromptAnswer.AuthAnswer ?: return SshPromptAnswer.Auth.Cancel
    return when (answer.action) {
      // An ANSWER without a value is passed on as an empty answer.
      AuthAction.ANSWER -> SshPromptAnswer.Auth.Answer(answer.value ?: "")
      AuthAction.SKIP -> SshPromptAnswer.Auth.Skip
      AuthAction.CANCEL -> SshPromptAnswer.Auth.Cancel
    }
  }
}

/** The prompt handlers of the connections registered through the daemon's APIs, by connection handle. */
class WebSocketPromptHandlerRegistry {
  private val handlers = ConcurrentHashMap<String, WebSocketPromptHandler>()

  /**
   * Stores the handler under its handle, replacing any handler already there; its open prompts are
   * cancelled when scope ends.
   */
  fun create(connectionHandle: String, scope: CoroutineScope): WebSocketPromptHandler =
    WebSocketPromptHandler(connectionHandle, scope).also { handlers[connectionHandle] = it }

  /** The handler of [connectionHandle]; an unknown handle answers 404 Not Found. */
  operator fun get(connectionHandle: String): WebSocketPromptHandler =
    handlers[connectionHandle] ?: throw NotFoundException("Unknown SSH connection: $connectionHandle")

  /**
   * Removing does not cancel the handler's open prompts; those end only through its scope or a
   * session close.
   */
  fun remove(connectionHandle: String) {
    handlers.remove(connectionHandle)
  }
}
