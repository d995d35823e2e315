/*
 * Interprets lines printed by the remote deploy process for one environment. Stdout lines that
 * start with a brace go to the logging callbacks as structured logs. tryParseResult decodes a line
 * into connection details and logs the listening addresses when it succeeds.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.ssh.deploy.SshDeployOutputCallbacks
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn

class AgentDeploymentOutputCallbacks(private val environmentId: String,
                                     private val logger: Logger,
                                     private val loggingCallbacks: AgentDeploymentLoggingCallbacks) : SshDeployOutputCallbacks<DaemonConnectionDetails> {

  override suspend fun handleCustomStdoutLine(line: String) {
    // Only lines starting with an opening brace are treated as structured logs; any other custom
    // line is dropped without logging.
    if (line.startsWith("{")) {
      if (!loggingCallbacks.tryLogFromStructuredLoggingOutput(line, environmentId)) {
        logger.warn("Unable to parse line as structured logging: $line")
      }
    }
  }

  /**
   * Tries to parse the line as the deployment result; returns null if it is not one
   */
  override fun tryParseResult(line: String): DaemonConnectionDetails? {
    val result = SharedDeployUtil.decodeDeployResult(line)

    if (result == null) {
      logger.debug { "Tried to parse line: $line. It's not a result" }
      return null
    }
    else {
      val rpcAddress = result.rpcListenOn
      // A missing REST address is logged as unavailable/legacy, while the RPC address is read
      // without a null check.
      val restAddress = result.restListenOn?.presentableAddress ?: "unavailable/legacy"
      logger.info("Agent listens on rpc: ${rpcAddress.presentableAddress}, rest: $restAddress -> exiting deploy process")
      return result
    }
  }
}
