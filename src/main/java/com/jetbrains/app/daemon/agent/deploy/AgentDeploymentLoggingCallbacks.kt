/*
 * Extends the SSH deploy logging callbacks with a hook that tries to log one line of structured
 * remote output for an environment.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.ssh.deploy.SshDeployLoggingCallbacks

interface AgentDeploymentLoggingCallbacks : SshDeployLoggingCallbacks {
  fun tryLogFromStructuredLoggingOutput(line: String, environmentId: String): Boolean
  override fun getLogMessagePrefix(environmentId: String, className: String): String
}
