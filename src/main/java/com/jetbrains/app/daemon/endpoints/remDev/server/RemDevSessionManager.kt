/*
 * Tracks live remote-development sessions in a concurrent map keyed by random UUID strings.
 * createSession stores each new session before initializing it in the shared coroutine scope, and
 * the session's dispose callback removes its entry again.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.agent.client.AgentClient
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.CoroutineScope
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val LOG = Logger.tag("RemDevSessionManager")

internal val SESSION_EXPIRATION_TIME = 5.toDuration(DurationUnit.MINUTES)

class RemDevSessionManager(private val scope: CoroutineScope) {
  private val sessions = ConcurrentHashMap<String, RemDevSession>()

  // Returns null for an id that was never issued or whose session has already been disposed.
  fun getSession(id: String): RemDevSession? = sessions[id]

  fun createSession(agentClient: AgentClient, environmentName: String): RemDevSession {
    val sessionId = UUID.randomUUID().toString()
    LOG.info("[$sessionId] Session created")

    return RemDevSessionImpl(sessionId, agentClient, environmentName)
      .also { session ->
        sessions[sessionId] = session

        // The map entry is added before initialize runs, so a dispose callback that fires during
        // initialization still finds the entry it removes.
        session.initialize(scope) {
          LOG.info("[$sessionId] Session disposed")
          sessions.remove(sessionId)
        }
      }
  }
}
