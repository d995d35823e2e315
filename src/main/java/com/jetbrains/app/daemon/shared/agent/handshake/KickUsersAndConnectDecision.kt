/*
 * Wraps AgentHandshakeClientDecisions as a suspend function of an identity, forwarding each call
 * to shouldKickUsersAndConnect.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

internal class KickUsersAndConnectDecision(
  private val decisions: AgentHandshakeClientDecisions,
) : suspend (String) -> Boolean {
  override suspend fun invoke(
    identity: String,
  ): Boolean {
    return decisions.shouldKickUsersAndConnect(identity)
  }
}
