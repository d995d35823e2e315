/*
 * Opens a connection to an agent's TCP RPC endpoint through an SSH process, for the version probe.
 */
package com.jetbrains.app.daemon.agent.deploy.redeploy

import com.jetbrains.app.daemon.agent.deploy.DaemonListenOn
import com.jetbrains.app.ssh.SshProcess

interface AgentRedeployProbeConnector {
  fun open(process: SshProcess, rpcListenOn: DaemonListenOn.Tcp): AgentVersionCheckConnection
}
