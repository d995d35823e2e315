/*
 * Single shared instance of ResourceDeployScripts, built with the "agent" argument.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.ssh.deploy.ResourceDeployScripts

object DeployScripts : ResourceDeployScripts("agent")
