package com.jetbrains.app.daemon.agent.handshake

internal class AgentHandshakeProcedureHandleIncompatibleServerConnectionAcceptedClosure(
  private val decisions: AgentHandshakeClientDecisions,
) : suspend (String) -> Boolean {
  override suspend fun invoke(
    p1: String,
  ): Boolean {
    return decisions.shouldCloseAgentAndRedeploy(p1)
  }
}
