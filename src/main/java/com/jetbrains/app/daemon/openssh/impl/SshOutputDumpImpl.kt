/*
 * Saves the stdout and stderr of each ssh process into per-run files under an ssh_outputs
 * directory, and prunes that directory to a fixed number of files. dumpOutput names both files
 * from the connection id and the current time. It then launches two IO coroutines whose jobs call
 * dumpFlow, which writes a command header followed by each filtered line. cleanup runs separately
 * and deletes the least recently modified files above the limit.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshOutputDump
import com.jetbrains.app.daemon.openssh.SshOutputDumpFilter
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.ssh.SshProcess
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.time.Clock
import kotlin.time.toJavaInstant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("SshOutputDumpImpl")

/**
 * Counts every file in the dump directory; each dumpOutput call adds two, one .err and one .out.
 */
private const val filesCountLimit = 60

/**
 * This class used to write the SSH process output to a file.
 */
class SshOutputDumpImpl(
  logsDirectory: Path,
  private val clock: Clock,
  private val coroutineScope: CoroutineScope,
) : SshOutputDump {
  /**
   * Created when the instance is built, so a directory that cannot be created fails construction
   * rather than a later dump.
   */
  internal val dumpDirectory = logsDirectory.resolve("ssh_outputs").also {
    Files.createDirectories(it)
  }

  /**
   * Launches a coroutine that will save the SSH [process] output to a file.
   * This will also save the command with which it was started.
   */
  override fun dumpOutput(id: SshConnectionId, process: SshProcess, filter: SshOutputDumpFilter) {
    // Names are fixed at call time, before the coroutines start; each name reads the clock
    // separately.
    val stderrFileName = generateFileName(id, true)
    val stdoutFileName = generateFileName(id, false)
    coroutineScope.launch {
      launch(Dispatchers.IO, block = SshOutputDumpStderrJob(this@SshOutputDumpImpl, stderrFileName, process, filter))
      launch(Dispatchers.IO, block = SshOutputDumpStdoutJob(this@SshOutputDumpImpl, stdoutFileName, process, filter))
    }
  }

  /**
   * Saves the [flow] to [file].
   * It will first write the [args] splitting elements with a comma
   */
  internal suspend fun dumpFlow(
    file: Path,
    args: Array<String>,
    flow: Flow<String>,
    filter: SshOutputDumpFilter,
  ) {
    try {
      withContext(Dispatchers.IO) {
        // Recreated in case the directory was removed after construction.
        dumpDirectory.createDirectories()
        Files.newBufferedWriter(file, Charsets.UTF_8).use { writer ->
          writer.write(args.joinToString(", ", prefix = "Command: ", postfix = "\n"))
          // Collection lasts until the process's output flow completes; use closes the writer
          // afterwards, also on failure.
          flow.collect { str ->
            val filteredStr = filter.process(str)
            writer.append(filteredStr).append('\n')
          }
        }
      }
    }
    catch (e: Exception) {
      // Rethrows if this coroutine was cancelled, so cancellation propagates instead of being
      // logged as an error.
      currentCoroutineContext().ensureActive()
      LOG.error("Failed to dump output to file: $file", e)
    }
  }


  /**
   * @return The provided connection ID without special symbols.
   */
  private fun connectionFilePrefix(sshConnectionId: SshConnectionId): String {
    // \W removes every non-word character; for example user@host:22 becomes userhost22.
    return sshConnectionId.id.replace(Regex("\\W"), "")
  }

  /**
   * @return a file name that should uniquely identify the SSH process run.
   */
  private fun generateFileName(sshConnectionId: SshConnectionId, isErr: Boolean): String {
    val formatter = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss_SSS")
    // The pattern runs from year to milliseconds, separated by underscores, in the system zone,
    // giving names like prefix_timestamp.err.
    val formattedDateTime = formatter.format(clock.now().toJavaInstant().atZone(ZoneId.systemDefault()))
    return "${connectionFilePrefix(sshConnectionId)}_$formattedDateTime.${if (isErr) "err" else "out"}"
  }


  /**
   * Deletes the oldest dumped output files above [filesCountLimit].
   */
  override suspend fun cleanup() {
    LOG.debug("Cleaning up SSH process outputs")
    withContext(Dispatchers.IO) {
      try {
        val files = try {
          // A missing dump directory or a path that is not a directory ends cleanup quietly.
          if (!Files.exists(dumpDirectory) || !Files.isDirectory(dumpDirectory)) return@withContext
          // use closes the directory stream once its entries are copied into a list.
          Files.list(dumpDirectory).use { it.toList() }
        }
        catch (e: Exception) {
          LOG.warn("Failed to list SSH output logs in $dumpDirectory", e)
          return@withContext
        }
        LOG.debug("Found ${files.size} files in $dumpDirectory")
        if (files.size > filesCountLimit) {
          // Example: 65 files give a diff of 5, so the five files with the oldest modification
          // times are deleted.
          val diff = files.size - filesCountLimit
          LOG.debug("Will need to delete $diff files from $dumpDirectory")
          files.sortedBy { Files.getLastModifiedTime(it).toInstant().toEpochMilli() }
            .take(diff)
            .forEach {
              // A failed delete is logged, and the remaining files are still tried.
              try { it.deleteIfExists() }
              catch (e: Exception) {
                LOG.warn("Failed to delete SSH output log: $it", e)
              }
            }
        }
      }
      finally {
        LOG.debug("SSH process outputs cleanup finished")
      }
    }
  }
}
