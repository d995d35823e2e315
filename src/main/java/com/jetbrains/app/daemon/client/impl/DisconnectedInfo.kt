/*
 * Pairs a time mark of disconnection with the connection it ended, and rejects a mark earlier than
 * that connection's.
 */
package com.jetbrains.app.daemon.client.impl

import kotlin.time.ComparableTimeMark

internal class DisconnectedInfo(
  val lastConnected: ConnectedInfo,
  val disconnectedAt: ComparableTimeMark,
) {
  init {
    require(lastConnected.connectedAt <= disconnectedAt) { "disconnectedAt must be same or later than lastConnectedAt" }
  }
}
