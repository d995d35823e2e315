package com.jetbrains.app.daemon.shared.agent.handshake

/**
 * Outcome of a handshake probe: either a [Compatible] pair of local and remote versions,
 * or a [Completed] handshake carrying its [AgentHandshakeResult].
 */
sealed interface AgentHandshakeProbeResult {
  data class Compatible(
    val localVersion: AgentHandshakeVersionNumber,
    val remoteVersion: AgentHandshakeVersionNumber,
  ) : AgentHandshakeProbeResult

  data class Completed(val result: AgentHandshakeResult) : AgentHandshakeProbeResult
}
