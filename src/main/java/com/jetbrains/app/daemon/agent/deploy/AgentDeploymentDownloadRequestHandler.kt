package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.ssh.deploy.SshDeployDownloadRequestHandler
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess

/**
 * Called when the remote side wants to download the agent or jre from the given url.
 */
interface AgentDeploymentDownloadRequestHandler : SshDeployDownloadRequestHandler {
  override suspend fun handleDownloadRequest(url: String, remotePath: String, sshConnection: SshConnection, command: SshProcess, isWindowsHost: Boolean)
}
