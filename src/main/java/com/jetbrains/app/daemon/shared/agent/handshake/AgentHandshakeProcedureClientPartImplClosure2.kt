package com.jetbrains.app.daemon.shared.agent.handshake

internal class AgentHandshakeProcedureClientPartImplClosure2(
  private val decisions: AgentHandshakeClientDecisions,
) : suspend (String) -> Boolean {
  override suspend fun invoke(
    p1: String,
  ): Boolean {
    return decisions.shouldKickUsersAndConnect(p1)
  }
}
