/*
 * Supplies ssh settings as StateFlows, so callers can read current values and collect later
 * changes.
 */
package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.network.PortRange

import kotlinx.coroutines.flow.StateFlow

interface OpenSshConfig {
  val sshExecutableOverride: StateFlow<String?>
  val dynamicForwardingPortRangeOverride: StateFlow<PortRange?>
  /**
   * Implementers may leave this out, because the getter falls back to SshOutputDumpFilter.NoOp.
   */
  val sshOutputDumpFilter: SshOutputDumpFilter
    get() = SshOutputDumpFilter.NoOp
}
