/*
 * Predicate for firstOrNull on the sessions StateFlow: true once the map has an entry keyed by the
 * session id.
 */
package com.jetbrains.app.daemon.openssh.impl

internal class ContainsAuthenticationSession(private val sessionId: String) :
  suspend (Map<String, SshAuthenticationManager.AuthenticationSession>) -> Boolean {
  override suspend fun invoke(map: Map<String, SshAuthenticationManager.AuthenticationSession>): Boolean = sessionId in map
}
