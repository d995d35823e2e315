/*
 * Predicate for Flow.first: true once the session id is in the pending askpass list.
 */
package com.jetbrains.app.daemon.openssh.impl

internal class ContainsAskpassRequest(private val sessionId: String) :
  suspend (List<String>) -> Boolean {
  override suspend fun invoke(list: List<String>): Boolean = sessionId in list
}
