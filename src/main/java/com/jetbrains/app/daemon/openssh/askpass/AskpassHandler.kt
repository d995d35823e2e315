package com.jetbrains.app.daemon.openssh.askpass

/**
 * Answers a prompt that ssh shows through `SSH_ASKPASS` for the session [sessionId].
 */
fun interface AskpassHandler {
  suspend fun handleAskpass(sessionId: String, askpass: String): String?
}
