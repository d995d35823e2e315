/*
 * Drives updateCheck with chosen clock values in milliseconds and a check body that records when
 * it ran and then either throws HttpException or answers a delay of 100. As the asserts read it,
 * the state holds the time of the last check in milliseconds, the delay in seconds and the count
 * of failures in a row.
 */
package com.jetbrains.app.daemon.updates

import com.jetbrains.app.daemon.shared.updates.SharedUpdateCheckState
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.daemon.shared.updates.defaultUpdateCheckDelay
import com.jetbrains.app.network.HttpException
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.withTransactor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class UpdateCheckTest {
  private val checks = mutableListOf<Long>()

  private suspend fun turn(now: Long, fails: Boolean = false) = updateCheck(now) {
    checks += now
    if (fails) throw HttpException("unreachable") else UpdateCheckResponse(checkDelay = 100)
  }

  @Test
  fun `the first check waits for the initial delay, then the host delay, and a failure doubles it`() = runBlocking {
    withTransactor(LeaderTransactorMiddleware()) {
      // The entity type must be registered before updateCheck can store its state.
      change { register(UpdatesMonitorEntity) }
      val initial = defaultUpdateCheckDelay.inWholeSeconds
      assertEquals(SharedUpdateCheckState(0, initial, 0), turn(0))
      // One millisecond before the initial delay has passed, nothing runs and the state is
      // unchanged.
      assertEquals(SharedUpdateCheckState(0, initial, 0), turn(initial * 1000 - 1))
      assertEquals(emptyList(), checks)
      val due = initial * 1000
      assertEquals(SharedUpdateCheckState(due, 100, 0), turn(due))
      // A check 100 s after the due one fails. It doubles the delay from 100 to 200, counts one
      // failure and still records the time.
      assertEquals(SharedUpdateCheckState(due + 100_000, 200, 1), turn(due + 100_000, fails = true))
      assertEquals(listOf(due, due + 100_000), checks)
      // The same state is kept in the single UpdatesMonitorEntity.
      assertEquals(SharedUpdateCheckState(due + 100_000, 200, 1), UpdatesMonitorEntity.single().state)
      // a state from the future starts over
      assertEquals(SharedUpdateCheckState(5, initial, 0), turn(5))
    }
  }
}
