package com.jetbrains.app.daemon.shared.agent.handshake

internal class AgentHandshakeProcedureHandleIncompatibleServerConnectionAcceptedClosure(
  private val decisions: AgentHandshakeClientDecisions,
) : suspend (String) -> Boolean {
  override suspend fun invoke(
    p1: String,
  ): Boolean {
    return decisions.shouldCloseAgentAndRedeploy(p1)
  }
}
