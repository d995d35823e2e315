/*
 * Runs the daemon's update checks and keeps their schedule in a durable entity.
 * periodicUpdateCheck loops without end. In each turn, updateCheck reads the stored state and
 * decides whether a check is due. When it is, updateCheck calls requestUpdateCheck through the
 * lambda and stores the new state inside change. The loop then sleeps until previousCheckTimeMs
 * plus checkDelaySeconds, with jitter added.
 */
package com.jetbrains.app.daemon.updates

import com.jetbrains.app.daemon.info.APP_CODE
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.network.DefaultHttpClientProvider
import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.daemon.shared.updates.SharedUpdateCheckState
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.daemon.shared.updates.daemonUpdateHost
import com.jetbrains.app.daemon.shared.updates.defaultUpdateCheckDelay
import com.jetbrains.app.daemon.shared.updates.withJitter
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.network.HttpException
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

private val LOG = Logger.tag("updates")

/**
 * daemonUpdateHost is compared with this value to tell whether the host was overridden.
 */
private const val DEFAULT_UPDATE_HOST = "https://updates-check.example"

/** The state of the daemon's own update checks (at most one). */
class UpdatesMonitorEntity(override val eid: EID) : Entity {
  val state: SharedUpdateCheckState by stateAttr

  companion object : DurableEntityType<UpdatesMonitorEntity>(UpdatesMonitorEntity::class.qualifiedName!!, "", ::UpdatesMonitorEntity) {
    private val stateAttr = requiredValue("state", SharedUpdateCheckState.serializer())

    context(_: ChangeScope)
    /**
     * Must run inside a change scope. It creates the entity with the daemon storage key when none
     * is found; otherwise it overwrites that entity's state.
     */
    fun update(state: SharedUpdateCheckState): UpdatesMonitorEntity {
      val existing = singleOrNull() ?: return new {
        it[stateAttr] = state
        it[Durable.storageKeyAttr] = daemonStorageKey
      }
      existing[stateAttr] = state
      return existing
    }
  }
}

/**
 * Checks with the update host for as long as the daemon runs. The host answers the delay until the next check;
 * the first check waits for the initial delay, and a failed request doubles the delay. Each wait has some jitter.
 */
suspend fun periodicUpdateCheck() {
  // A snapshot build checks for updates only when the update host has been overridden.
  if (daemonUpdateHost == DEFAULT_UPDATE_HOST && DaemonVersion.CURRENT.isSnapshot()) {
    LOG.info("Updates check is disabled")
    return
  }
  val client = DefaultHttpClientProvider().httpClient()
  while (true) {
    val state = updateCheck(System.currentTimeMillis()) { requestUpdateCheck(client) }
    // For example, a previous check at 1,000,000 ms with a 60 s delay is due at 1,060,000 ms,
    // minus now; a time already past is clamped to zero.
    val due = state.previousCheckTimeMs + state.checkDelaySeconds * 1000 - System.currentTimeMillis()
    delay(due.coerceAtLeast(0).milliseconds.withJitter())
  }
}

/** One turn of the check at [now]: asks [check] when the stored state says it is due; returns the state stored. */
internal suspend fun updateCheck(now: Long, check: suspend () -> UpdateCheckResponse): SharedUpdateCheckState {
  // A stored state dated after now, or with a delay of zero or less, is discarded and treated as
  // absent.
  val stored = UpdatesMonitorEntity.singleOrNull()?.state?.takeIf { it.previousCheckTimeMs <= now && it.checkDelaySeconds > 0 }
  val state = when {
    // With no usable state, now is recorded with the default delay and no request is made, so the
    // first request waits for the initial delay.
    stored == null -> SharedUpdateCheckState(now, defaultUpdateCheckDelay.inWholeSeconds, 0)
    // When the check is not yet due, the stored state is returned as it is and nothing is written.
    stored.previousCheckTimeMs + stored.checkDelaySeconds * 1000 > now -> return stored
    else -> try {
      val response = check()
      LOG.info("Updates check completed, next in ${response.checkDelay.seconds}")
      SharedUpdateCheckState(now, response.checkDelay, 0)
    } catch (e: HttpException) {
      LOG.warn("Updates check failed, doubling check delay: ${e.message}")
      // For example, a 3600 s delay becomes 7200 s, the trigger count goes up by one, and the
      // check time moves to now.
      SharedUpdateCheckState(now, stored.checkDelaySeconds * 2, stored.triggerCount + 1)
    }
  }
  change { UpdatesMonitorEntity.update(state) }
  return state
}

private suspend fun requestUpdateCheck(client: HttpClient): UpdateCheckResponse {
  val response = try {
    client.get("$daemonUpdateHost/check") {
      parameter("code", APP_CODE)
      parameter("version", DaemonVersion.CURRENT_STRING)
      parameter("os", Os.current.name.lowercase())
      parameter("arch", CpuArch.current.name.lowercase())
    }
  } catch (e: IOException) {
    // Every IOException is rethrown as an HttpException, so the catch in updateCheck also handles
    // network errors.
    throw e as? HttpException ?: HttpException(e.message, e)
  }
  // A non-success status also becomes an HttpException and doubles the delay.
  if (!response.status.isSuccess()) throw HttpException("${response.status} from $daemonUpdateHost")
  return json.decodeFromString(UpdateCheckResponse.serializer(), response.bodyAsText())
}

/**
 * Fields of the response that UpdateCheckResponse does not declare are ignored instead of failing
 * decoding.
 */
private val json = Json { ignoreUnknownKeys = true }
