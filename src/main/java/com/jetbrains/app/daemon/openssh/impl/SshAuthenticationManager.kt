/*
 * Matches ssh askpass prompts to authentication sessions by id and hands each prompt to that
 * session's prompt handler. requestInput proceeds only after the id was preregistered,
 * reportAskpassRequest has listed it, and createSession has stored its AuthenticationSession.
 * Waits use StateFlow predicates with a 30-second timeout, so those events may arrive in either
 * order. Appends to the askpass list, session additions and consumption of markers hold
 * authenticationSessionsMutex. closeSession closes a session at once but removes it from the map
 * only 30 seconds later.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

private val LOG = Logger.tag("SshAuthenticationManager")

/** Timeout for awaiting a session (30 seconds) */
private val SESSION_AWAIT_TIMEOUT = 30.seconds

class SshAuthenticationManager(private val scope: CoroutineScope) {

    /**
     * Ids allowed to request input. requestInput throws IllegalStateException for any other id.
     * It's a plain concurrent set, so nothing waits on it.
     */
    private val knownSessionIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Whole immutable maps are swapped in, so each change is a new StateFlow value that
     * firstOrNull waiters can see.
     */
    private val authenticationSessions = MutableStateFlow<Map<String, AuthenticationSession>>(emptyMap())
    private val authenticationSessionsMutex = Mutex()
    /**
     * Pending askpass markers in arrival order. Because it is a list, an id can appear twice, and
     * removing with minus drops only the first occurrence: ["a","a"] - "a" gives ["a"].
     */
    private val askpassRequestStates = MutableStateFlow<List<String>>(emptyList())

    suspend fun reportAskpassRequest(sessionId: String) {
        authenticationSessionsMutex.withLock {
            askpassRequestStates.value = askpassRequestStates.value + sessionId
        }
    }

    /**
     * Adding a session under an existing id replaces the old entry without closing it.
     */
    suspend fun createSession(
        sessionId: String,
        id: SshConnectionId,
        promptHandler: SshPromptHandler,
        shouldAskForPassword: Boolean,
    ) {
        debug(LOG, "Creating session $sessionId")

        authenticationSessionsMutex.withLock {
            authenticationSessions.value =
                authenticationSessions.value.plus(sessionId to AuthenticationSession(sessionId, id, shouldAskForPassword, promptHandler))
        }
    }

    /**
     * Waits up to 30 seconds for the session to appear, so a method event that comes before
     * createSession still applies. A StateFlow never completes, so session is null only after that
     * timeout.
     */
    suspend fun registerAuthMethod(sessionId: String, method: String) {
        debug(LOG, "Setting auth method $method for session $sessionId")
        val session = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            val sessionMap = authenticationSessions.firstOrNull(ContainsAuthenticationSession(sessionId))
            sessionMap?.get(sessionId)
        }

        if (session == null) {
            debug(LOG, "Auth method event '$method' ignored because session with id: $sessionId couldn't be found")
            return
        }

        session.setAuthenticationMethod(method)
    }

    /**
     * Same 30-second wait as registerAuthMethod. An error for a session that is already closed is
     * dropped.
     */
    suspend fun reportError(sessionId: String, error: String) {
        val session = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            val sessionMap = authenticationSessions.firstOrNull(ContainsAuthenticationSession(sessionId))
            sessionMap?.get(sessionId)
        }

        if (session == null) {
            debug(LOG, "Error '$error' ignored because session with id: $sessionId couldn't be found")
            return
        }

        if (!session.isClosed()) {
            session.reportError(error)
        }
    }

    /**
     * Must come before requestInput for this id, and deRegisterSession undoes it. Neither touches
     * the session map.
     */
    fun preRegisterSession(sessionId: String) {
        knownSessionIds.add(sessionId)
    }

    fun deRegisterSession(sessionId: String) {
        knownSessionIds.remove(sessionId)
    }

    suspend fun closeSession(sessionId: String) {
        debug(LOG, "Closing session $sessionId")
        // Closing under the mutex keeps it from interleaving with createSession or marker updates.
        authenticationSessionsMutex.withLock {
            val session = authenticationSessions.value.get(sessionId)
            session?.close()
        }

        // Keeping the entry for 30 seconds lets late registerAuthMethod, reportError and
        // requestInput calls find the closed session instead of waiting out their timeouts. The
        // removal runs on the manager's scope, so closeSession returns at once.
        scope.launch {
            delay(SESSION_AWAIT_TIMEOUT)
            authenticationSessions.value = authenticationSessions.value - sessionId
        }
    }

    /**
     * Order: id check, then wait for an askpass marker, consume one marker, then wait for the
     * session. With two 30-second timeouts, a call can block up to 60 seconds before prompting.
     */
    suspend fun requestInput(sessionId: String, prompt: String): String {

        check(sessionId in knownSessionIds) { "Unknown session id: $sessionId" }

        val askpassRequests = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            askpassRequestStates.first(ContainsAskpassRequest(sessionId))
        }
        if (askpassRequests == null) {
            // error throws IllegalStateException, and the message shows the timeout as PT30S.
            error("Didn't get input request for sessionId: $sessionId within ${SESSION_AWAIT_TIMEOUT.toIsoString()} timeout")
        }

        // Consuming the marker means the next request for the same session needs a new
        // reportAskpassRequest.
        authenticationSessionsMutex.withLock {
            askpassRequestStates.value = askpassRequestStates.value - sessionId
        }

        val session = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            authenticationSessions.firstOrNull(ContainsAuthenticationSession(sessionId))?.get(sessionId)
        }
        if (session == null) {
            error("Cannot find authentication session for id: $sessionId")
        }

        return session.requestInput(prompt)
    }

    /**
     * Per-session state: the closed signal, the current auth method and the dismissed methods.
     * mutex makes auth prompts of one session run one at a time.
     */
    internal class AuthenticationSession(
        private val sessionId: String,
        private val sshConnectionId: SshConnectionId,
        private val shouldAskForPassword: Boolean,
        private val sshPromptHandler: SshPromptHandler,
    ) {
        private val mutex = Mutex()
        internal val closed = CompletableDeferred<Unit>()
        private val authMethodState = MutableStateFlow<String?>(null)
        internal val dismissed = MutableStateFlow<Set<String>>(emptySet()) // Auth methods that were dismissed

        suspend fun requestInput(prompt: String): String {
            // Fingerprint prompts skip handleAuth, so they reach the handler even when the session
            // is closed, the method is dismissed or shouldAskForPassword is false.
            return when (val parsedPrompt = SshPromptParser.parse(prompt)) {
                is SshPrompt.Fingerprint -> sshPromptHandler.handle(sessionId, parsedPrompt).value
                is SshPrompt.Passphrase -> handleAuth { sshPromptHandler.handle(sessionId, parsedPrompt) }
                is SshPrompt.Password -> handleAuth { sshPromptHandler.handle(sessionId, parsedPrompt) }
                is SshPrompt.Generic -> handleAuth { sshPromptHandler.handle(sessionId, parsedPrompt) }
            }
        }

        private suspend fun handleAuth(handlePrompt: suspend () -> SshPromptAnswer.Auth): String {
            // The lock is held while the user answers, so a second prompt waits until the first is
            // answered, cancelled or the session closes.
            mutex.withLock {
                // A prompt for an auth method that was already dismissed is answered with an empty string
                val currentAuthMethod = authMethodState.value
                when {
                    // A null method is never in dismissed, so with no method registered this
                    // branch is skipped.
                    currentAuthMethod in dismissed.value -> return ""
                    shouldAskForPassword -> {
                        // coroutineScope makes the async inside a child that must finish or be
                        // cancelled before handleAuth returns.
                        return coroutineScope(
                            AnswerAuthPromptUnlessClosed(handlePrompt, this, currentAuthMethod)
                        )
                    }
                    else -> {
                        warn(LOG, "Environment $sshConnectionId shouldn't ask for password. Denying the request")
                        return ""
                    }
                }
            }
        }

        /**
         * The handler is notified on every call, while completing closed a second time has no
         * effect.
         */
        suspend fun close() {
            sshPromptHandler.onAuthSessionClose(sessionId)
            closed.complete(Unit)
        }

         suspend fun reportError(error: String) {
            sshPromptHandler.reportError(sessionId, error)
        }

        fun isClosed(): Boolean = closed.isCompleted

        /**
         * Affects only prompts that start later, because a running handleAuth has already read the
         * method.
         */
        fun setAuthenticationMethod(method: String) {
            authMethodState.value = method
        }
    }
}
