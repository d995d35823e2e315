/*
 * Each test gets a fresh database with the URI entity types registered and calls handleUri. A
 * handler registered by a live process takes the URI, while the holder of an ended process is
 * deleted. Without a process, the fallback starts the JetBrainsApp executable with the URI and
 * records its process. A further test checks that debugInfo masks query values.
 */
package com.jetbrains.app.daemon.uri.handler.shared

import com.jetbrains.app.daemon.applications.JetBrainsApp
import com.jetbrains.app.daemon.applications.JetBrainsAppProcess
import com.jetbrains.app.daemon.applications.registerJetBrainsAppFallbackUriHandler
import com.jetbrains.app.daemon.os.linux.LinuxUriSchemeHandler
import com.jetbrains.app.daemon.tools.ToolFamilyEntity
import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.withTransactor
import java.net.URI
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class UriDispatchTest {
  /**
   * The query values p and secret are what debugInfo has to hide.
   */
  private val uri = URI("jetbrains://idea/navigate/reference?project=p&token=secret")

  private fun withDb(body: suspend () -> Unit) = runBlocking {
    withTransactor(LeaderTransactorMiddleware()) {
      change {
        // Entities of a type can only be created once that type is registered.
        listOf(ToolFamilyEntity, ProcessUriHandlerHolder, FallbackUriHandler, JetBrainsApp, JetBrainsAppProcess).forEach { register(it) }
      }
      body()
    }
  }

  @Test
  fun `a live process that registered takes the URI, one that ended is dropped`() = withDb {
    val taken = mutableListOf<String>()
    // true exits at once, so after waitFor this pid names a process that has ended.
    val ended = ProcessBuilder("true").start().apply { waitFor() }.pid()
    change {
      val family = ToolFamilyEntity.createOrUpdate("test")
      // The test's own JVM stays alive for the whole test.
      ProcessUriHandlerHolder.createOrUpdate(ProcessHandle.current().pid(), family) { taken += "live $it" }
      ProcessUriHandlerHolder.createOrUpdate(ended, family) { taken += "ended $it" }
      FallbackUriHandler.set { taken += "fallback $it" }
    }
    handleUri(uri)
    // Only the live handler ran. The ended one and the fallback were not called.
    assertEquals(listOf("live $uri"), taken)
    // The holder for the ended pid has been removed from the database.
    assertEquals(listOf(ProcessHandle.current().pid()), ProcessUriHandlerHolder.all().map { it.pid })
  }

  @Test
  fun `without a process the fallback starts the JetBrains app with the URI`() = withDb {
    val dir = Files.createTempDirectory("app")
    val app = dir.resolve("app").apply {
      // The script writes all its arguments into the args file next to it.
      writeText("#!/bin/sh\necho \"$@\" > ${dir.resolve("args")}\n")
      // The fallback can only start the script once it is executable. This works on POSIX file
      // systems only.
      setPosixFilePermissions(java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"))
    }
    change { JetBrainsApp.createOrUpdate(app.toString()) }
    registerJetBrainsAppFallbackUriHandler(LinuxUriSchemeHandler())
    handleUri(uri)
    val pid = JetBrainsAppProcess.all().single().pid
    // Waits for the script to finish, if it is still running, before its output is read.
    ProcessHandle.of(pid).ifPresent { it.onExit().get() }
    // echo adds the newline. The URI arrives unchanged as one argument.
    assertEquals("$uri\n", dir.resolve("args").readText())
  }

  @Test
  fun `debug info keeps no query values`() {
    // Each query value becomes an ellipsis, and the names stay.
    assertEquals("jetbrains://idea/navigate/reference?project=…&token=…", uri.debugInfo())
    // A URI without a query is returned unchanged.
    assertTrue(URI("jetbrains://gateway").debugInfo() == "jetbrains://gateway")
  }
}
