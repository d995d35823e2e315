/*
 * Checks how WebSocketPromptHandler matches SSH prompts with client answers. Each handle call
 * emits a prompt request with its own promptId on sshEvents and suspends until processResponse
 * delivers an answer carrying that id. onAuthSessionClose answers its session's pending prompt
 * with Cancel and emits a cancel event with that id. The events are copied into an unbounded
 * channel so the test can read them in order.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.AuthAction
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptCancel
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WebSocketPromptHandlerTest {
  @Test
  fun `answers come back to their prompts by id, and a prompt of a closed session is cancelled`() = runBlocking {
    withTimeout(10_000) {
      coroutineScope {
        val handler = WebSocketPromptHandler("c", this)
        val events = Channel<PromptEvent>(Channel.UNLIMITED)
        // The collector never ends on its own and is cancelled at the end, so coroutineScope can
        // return.
        val socket = launch { handler.sshEvents.collect { events.send(it) } }

        val password = async { handler.handle("s1", SshPrompt.Password("pw?", "u@h")) }
        // Each request is read before the next prompt starts, so every id belongs to a known
        // prompt.
        val passwordId = ((events.receive() as PromptEvent.PromptRequestEvent).request as PromptRequest.PasswordPrompt).promptId
        val hostKey = async { handler.handle("s2", SshPrompt.Fingerprint("trust?", "h", "SHA256:x")) }
        val hostKeyId = ((events.receive() as PromptEvent.PromptRequestEvent).request as PromptRequest.FingerprintPrompt).promptId

        // A response with an unknown id changes nothing, and both prompts keep waiting.
        handler.processResponse(PromptResponse("unknown", PromptAnswer.FingerprintAnswer(false)))
        // The answers arrive in the reverse order of the prompts, yet each one reaches its own
        // prompt.
        handler.processResponse(PromptResponse(hostKeyId, PromptAnswer.FingerprintAnswer(true)))
        handler.processResponse(PromptResponse(passwordId, PromptAnswer.AuthAnswer(AuthAction.ANSWER, "secret")))
        assertEquals(SshPromptAnswer.Fingerprint.YES, hostKey.await())
        assertEquals(SshPromptAnswer.Auth.Answer("secret"), password.await())

        val passphrase = async { handler.handle("s3", SshPrompt.Passphrase("key?", "/k")) }
        // promptId is read from the base request type, so no cast to the passphrase kind is
        // needed.
        val passphraseId = (events.receive() as PromptEvent.PromptRequestEvent).request.promptId
        handler.onAuthSessionClose("s3")
        // Closing session s3 completes its pending handle with Cancel, and the cancel event
        // follows with the same id.
        assertEquals(SshPromptAnswer.Auth.Cancel, passphrase.await())
        assertEquals(PromptEvent.PromptCancelEvent(PromptCancel(passphraseId)), events.receive())
        socket.cancel()
      }
    }
  }
}
