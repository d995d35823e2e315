/*
 * Upserts an SSH environment entity for the connection's user, host and port, then listens on the
 * agent's projects stream. For each batch it receives, it upserts one workspace entity per
 * IntelliJ project, linked to that environment, and logs unknown project kinds.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server.agent

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.daemon.agent.endpoints.system.client.ws.agentSystemWsApi
import com.jetbrains.app.daemon.agent.endpoints.system.shared.ws.Project
import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.products.intellij.workspaces.IntelliJWorkspaceEntity
import com.jetbrains.app.daemon.products.intellij.workspaces.ProductCode
import com.jetbrains.app.daemon.products.intellij.workspaces.SshEnvironmentEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import fleet.kernel.change
import kotlinx.coroutines.channels.consumeEach
import kotlin.time.Instant

private val LOG = Logger.tag("CollectProjectsActivity")

public class CollectProjectsActivity : AgentConnectionActivity {
  override suspend fun runActivity(agentClient: AgentClient, connectionInfo: ConnectionInfo) {
    // The environment is upserted once, before the stream starts, so workspaces from every later
    // batch point to the same entity.
    val sshEnvironmentEntity = change {
      SshEnvironmentEntity.upsert(connectionInfo.userName, connectionInfo.host, connectionInfo.port)
    }

    val api = agentClient.agentSystemWsApi()

    // consumeEach suspends until the channel closes, so runActivity returns only when the projects
    // stream ends.
    api.projects { connection ->
      connection.consumeEach { allProjects ->
        change {
          // Each batch is applied in one change block; this code never removes projects absent
          // from a later batch.
          for (project in allProjects) {
            when (project) {
              is Project.IntellijProject -> {
                // Product codes go into a set, so duplicates collapse; lastModified is read as
                // epoch milliseconds.
                IntelliJWorkspaceEntity.upsert(
                  path = project.path,
                  title = project.name,
                  environment = sshEnvironmentEntity,
                  location = project.location,
                  productCodes = project.productCodes.map { ProductCode(it) }.toSet(),
                  lastModified = Instant.fromEpochMilliseconds(project.lastModified)
                )
              }
              is Project.Unknown -> LOG.error("Unknown project type: $project")
            }
          }
        }
      }
    }
  }
}
