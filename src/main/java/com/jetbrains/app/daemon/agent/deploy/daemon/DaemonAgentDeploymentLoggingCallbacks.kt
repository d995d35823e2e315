/*
 * Every structured output line is logged under its environment id and reported as handled. The
 * prefix joins the environment id and the simple class name, so ("env1", "a.b.Foo") gives "env1
 * Foo REMOTE-LOG: ".
 */
package com.jetbrains.app.daemon.agent.deploy.daemon

import com.jetbrains.app.daemon.agent.deploy.AgentDeploymentLoggingCallbacks
import com.jetbrains.app.logger.info

object DaemonAgentDeploymentLoggingCallbacks : AgentDeploymentLoggingCallbacks {
  override fun tryLogFromStructuredLoggingOutput(line: String, environmentId: String): Boolean {
    LOG.info("$environmentId: $line")
    return true
  }

  override fun getLogMessagePrefix(environmentId: String, className: String): String {
    return environmentId + " " + className.substringAfterLast(".") + " REMOTE-LOG: "
  }
}
