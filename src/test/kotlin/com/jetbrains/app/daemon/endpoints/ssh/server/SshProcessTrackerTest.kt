/*
 * Checks that SshProcessTracker.reconcileSshCommandRecords, run on a later daemon start, kills a
 * still-running SSH process whose stored pid and start time match, spares a live process under a
 * pid whose stored start time does not match, and deletes every record. The two daemon() runs
 * share one JSON file, so the second run reads the records the first one wrote.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.daemon.rhizome.withDaemonJsonStorage
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.withTransactor
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

class SshProcessTrackerTest {
  /**
   * The same file serves both runs, which is how the records outlive the first daemon.
   */
  private val db: Path = Files.createTempDirectory("ssh-records").resolve("db.json")

  /** One run of the daemon's database. */
  private fun daemon(body: suspend (CoroutineScope) -> Unit) = runBlocking {
    withTransactor(LeaderTransactorMiddleware()) {
      change { register(SshCommandRecordEntity) }
      withDaemonJsonStorage(db, daemonStorageKey, body)
    }
  }

  @Test
  fun `the next start ends the ssh processes a stopped daemon left running, and drops all their records`() {
    val left = ProcessBuilder("sleep", "60").start()
    val laterWithSamePid = ProcessBuilder("sleep", "60").start()
    val ended = ProcessBuilder("true").start().also { it.waitFor() }
    daemon {
      change {
        // Record a stores the process's real start time, so pid and start both match. Record b
        // stores 0, which does not match its live process. Record c points at a process that has
        // already exited and has no start time.
        SshCommandRecordEntity.create("a", left.pid(), left.info().startInstant().get().toEpochMilli(), "ssh a")
        SshCommandRecordEntity.create("b", laterWithSamePid.pid(), 0, "ssh b")
        SshCommandRecordEntity.create("c", ended.pid(), null, "ssh c")
      }
    }
    try {
      daemon { scope ->
        assertEquals(3, SshCommandRecordEntity.all().size)
        // Reconciling must clear all three records, whichever case each one falls into.
        SshProcessTracker(ProcessSocketManager(scope), scope).reconcileSshCommandRecords()
        assertEquals(emptySet(), SshCommandRecordEntity.all())
      }
      assertTrue(left.waitFor(10, TimeUnit.SECONDS))
      // Its stored start time differs from the real one, so the tracker treats it as a different
      // process and leaves it running.
      assertTrue(laterWithSamePid.isAlive)
    } finally {
      left.destroy()
      laterWithSamePid.destroy()
    }
  }
}
