package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess

/**
 * Serves the deploy script's request for the file at [url]: puts it at [remotePath] on the host, then
 * tells the script on the [command]'s input with `~END DOWNLOAD FILE <url>`.
 */
interface SshDeployDownloadRequestHandler {
  suspend fun handleDownloadRequest(url: String, remotePath: String, sshConnection: SshConnection, command: SshProcess, isWindowsHost: Boolean)
}
