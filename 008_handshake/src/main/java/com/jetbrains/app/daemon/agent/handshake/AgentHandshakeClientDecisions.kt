package com.jetbrains.app.daemon.agent.handshake

interface AgentHandshakeClientDecisions {
  /**
   * true - should `kick` previous session and connect
   * false - shouldn't kick previous session and therefore shouldn't connect
   */
  suspend fun shouldKickUsersAndConnect(userIdentity: String): Boolean
  suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?): Boolean
}
