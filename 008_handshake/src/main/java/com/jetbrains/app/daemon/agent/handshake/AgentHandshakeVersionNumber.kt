/*
 * Serializable handshake version made of a number, a date string and an optional agentVersion that
 * defaults to null.
 */
package com.jetbrains.app.daemon.agent.handshake

import kotlinx.serialization.Serializable

@Serializable
data class AgentHandshakeVersionNumber(val number: Int, val date: String, val agentVersion: String? = null) : Comparable<AgentHandshakeVersionNumber> {
  /**
   * Orders by number alone, so versions with different dates compare as 0.
   */
  override fun compareTo(other: AgentHandshakeVersionNumber): Int {
    return number.compareTo(other.number)
  }
}
