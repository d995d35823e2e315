/*
 * Serializable handshake version record whose ordering uses only the integer number field.
 */
package com.jetbrains.app.daemon.shared.agent.handshake

import kotlinx.serialization.Serializable

@Serializable
public data class AgentHandshakeVersionNumber(
  public val number: Int,
  public val date: String,
  public val agentVersion: String? = null,
) : Comparable<AgentHandshakeVersionNumber> {
  override fun compareTo(other: AgentHandshakeVersionNumber): Int {
    // The date and agentVersion fields are ignored here, so values differing only in them compare
    // as 0 while equals stays false.
    return number.compareTo(other.number)
  }
}
