/*
 * Forwards an askpass prompt for a session to the authentication manager and returns its answer,
 * which may be null.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler

internal class AskpassHandlerImpl(private val authenticationManager: SshAuthenticationManager) : AskpassHandler {
    override suspend fun handleAskpass(sessionId: String, askpass: String): String? {
        return authenticationManager.requestInput(sessionId, askpass)
    }
}
