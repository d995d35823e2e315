/*
 * Runs the IDE process watcher inside a leader transactor against two process entities: one for
 * this JVM's pid and one for a process that has already exited. It checks that the watcher removes
 * the exited one, together with its URI handler holder, and keeps the live one. The tool family
 * provider is registered first and makes one handler per process; the test waits for both handlers
 * before starting the watcher.
 */
package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.daemon.tools.ToolFamilyEntity
import com.jetbrains.app.daemon.uri.handler.shared.ProcessUriHandlerHolder
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.waitForNotNull
import fleet.kernel.withTransactor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class IntellijProcessWatcherTest {
  @Test
  fun `the watcher drops an IDE process that ended, and with it its URI handler`() = runBlocking {
    withTransactor(LeaderTransactorMiddleware()) {
      // The entity types must be registered before any `change` creates entities of them.
      change { listOf(IntellijIde, IntellijIdeProcess, ToolFamilyEntity, ProcessUriHandlerHolder).forEach { register(it) } }
      val live = ProcessHandle.current().pid()
      // `waitFor` ensures the process has ended before its pid is stored.
      val ended = ProcessBuilder("true").start().apply { waitFor() }.pid()
      coroutineScope {
        registerIntellijToolFamilyProvider()
        val ide = IntellijIde.createOrUpdate("/ide")
        change {
          // The two processes use different app modes, so the watcher is shown to act on whether
          // the process is alive, not on its mode.
          IntellijIdeProcess.createOrUpdate(ide, live, IntellijAppMode.Monolith)
          IntellijIdeProcess.createOrUpdate(ide, ended, IntellijAppMode.Frontend)
        }
        withTimeout(5.seconds) { waitForNotNull { ProcessUriHandlerHolder.all().takeIf { it.size == 2 } } }
        intellijProcessWatcherWorker()
        withTimeout(5.seconds) {
          // Waits until both counts drop to one, so the handler and the process entity are both
          // gone.
          waitForNotNull { ProcessUriHandlerHolder.all().takeIf { it.size == 1 && IntellijIdeProcess.all().size == 1 } }
        }
        assertEquals(listOf(live), IntellijIdeProcess.all().map { it.pid })
        assertEquals(listOf(live), ProcessUriHandlerHolder.all().map { it.pid })
        // Cancels whatever the provider and the watcher started in this scope, so `coroutineScope`
        // can return.
        coroutineContext.cancelChildren()
      }
    }
  }
}
