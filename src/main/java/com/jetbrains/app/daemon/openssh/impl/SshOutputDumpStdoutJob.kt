/*
 * Resolves the stdout file name inside impl's dump directory. It passes the process command and
 * its standard-output flow to dumpFlow, which writes both to that file.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshOutputDumpFilter
import com.jetbrains.app.ssh.SshProcess
import kotlinx.coroutines.CoroutineScope

// Dumps the process's stdout into the dump directory.
internal class SshOutputDumpStdoutJob(
  private val impl: SshOutputDumpImpl,
  private val stdoutFileName: String,
  private val process: SshProcess,
  private val filter: SshOutputDumpFilter,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val path = impl.dumpDirectory.resolve(stdoutFileName)
    impl.dumpFlow(path, process.command, process.getOutput(), filter)
  }
}
