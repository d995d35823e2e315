/*
 * The outcome of a version probe: the agent can be kept, it must be redeployed, or the probe
 * failed with a message.
 */
package com.jetbrains.app.daemon.agent.deploy.redeploy

sealed interface AgentVersionCheckResult {
  data object Compatible : AgentVersionCheckResult
  data object RedeployNeeded : AgentVersionCheckResult
  data class Failure(val message: String, val cause: Throwable? = null) : AgentVersionCheckResult
}
